/*
 * Looks up help texts by key in one shared bundle, named after this class and loaded through its
 * class loader; callers use the static getString.
 */
package oracle.dbtools.raptor.newscriptrunner.commands;

import oracle.dbtools.core.l8n.MessagesBase;

/**
 * The help texts of the shell's commands.
 */
public final class HelpMessages extends MessagesBase {

    private static final HelpMessages INSTANCE = new HelpMessages();

    private HelpMessages() {
        super("oracle.dbtools.raptor.newscriptrunner.commands.HelpMessages", HelpMessages.class.getClassLoader());
    }

    public static String getString(String key) {
        return INSTANCE.getStringImpl(key);
    }
}
