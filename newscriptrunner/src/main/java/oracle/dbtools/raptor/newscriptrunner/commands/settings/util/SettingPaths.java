package oracle.dbtools.raptor.newscriptrunner.commands.settings.util;

import oracle.dbtools.raptor.newscriptrunner.commands.settings.SettingPath;

/**
 * Helpers of setting paths.
 */
public final class SettingPaths {

    private SettingPaths() {
    }

    /**
     * @return the path in its one form: lower case, a global setting by its name alone
     */
    public static SettingPath normalize(SettingPath path) {
        return SettingPath.of(path.segments().toArray(new String[0]));
    }
}
