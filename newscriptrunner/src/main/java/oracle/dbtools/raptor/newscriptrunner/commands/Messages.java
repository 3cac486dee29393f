/*
 * Reads command messages by key from one shared bundle, named after this class and loaded with its
 * class loader; format fills the message's placeholders with the given arguments.
 */
package oracle.dbtools.raptor.newscriptrunner.commands;

import oracle.dbtools.core.l8n.MessagesBase;

/**
 * The messages of the shell's commands.
 */
public final class Messages extends MessagesBase {

    private static final Messages INSTANCE = new Messages();

    private Messages() {
        super("oracle.dbtools.raptor.newscriptrunner.commands.Messages", Messages.class.getClassLoader());
    }

    public static String getString(String key) {
        return INSTANCE.getStringImpl(key);
    }

    public static String format(String key, Object... arguments) {
        return INSTANCE.formatImpl(key, arguments);
    }
}
