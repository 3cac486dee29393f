/*
 * A single message bundle, loaded with this class's class loader. format looks up a key and fills
 * in its arguments through MessagesBase.
 */
package oracle.dbtools.raptor.newscriptrunner.commands.settings;

import oracle.dbtools.core.l8n.MessagesBase;

/**
 * The messages of the settings commands.
 */
public final class SettingMessages extends MessagesBase {

    private static final SettingMessages INSTANCE = new SettingMessages();

    private SettingMessages() {
        super("oracle.dbtools.raptor.newscriptrunner.commands.settings.SettingMessages", SettingMessages.class.getClassLoader());
    }

    public static String format(String key, Object... arguments) {
        return INSTANCE.formatImpl(key, arguments);
    }
}
