/*
 * Gives static access to the rcv extension's localized messages through one shared instance, which
 * loads the RcvMessages bundle with this class's own class loader.
 */
package oracle.dbtools.extension.rcv.commands;

import oracle.dbtools.core.l8n.MessagesBase;

/**
 * The messages of the rcv extension.
 */
public final class RcvMessages extends MessagesBase {
    private static final RcvMessages INSTANCE = new RcvMessages();

    private RcvMessages() {
        super("oracle.dbtools.extension.rcv.commands.RcvMessages", RcvMessages.class.getClassLoader());
    }

    public static String getString(String key) {
        return INSTANCE.getStringImpl(key);
    }

    public static String format(String key, Object... arguments) {
        return INSTANCE.formatImpl(key, arguments);
    }
}
