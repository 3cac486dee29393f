package oracle.dbtools.core.feature.flags;

import java.util.Locale;

/**
 * A feature that is off until turned on: FeatureFlag.of("opm", "extension") is on when the Java
 * system property dbtools.feature.opm.extension or the environment variable
 * DBTOOLS_FEATURE_OPM_EXTENSION is true.
 */
public final class FeatureFlag {

    private final String area;
    private final String name;

    private FeatureFlag(String area, String name) {
        this.area = area;
        this.name = name;
    }

    public static FeatureFlag of(String area, String name) {
        return new FeatureFlag(area, name);
    }

    public boolean isEnabled() {
        String key = "dbtools.feature." + area + "." + name;
        String value = System.getProperty(key);
        if (value == null) {
            value = System.getenv(key.replace('.', '_').toUpperCase(Locale.ROOT));
        }
        return Boolean.parseBoolean(value);
    }
}
