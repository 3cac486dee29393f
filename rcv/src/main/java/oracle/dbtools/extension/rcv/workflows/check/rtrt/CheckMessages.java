/*
 * Gives static access to the rcv check messages through one shared MessagesBase instance, created
 * on class load with this class's name and loader.
 */
package oracle.dbtools.extension.rcv.workflows.check.rtrt;

import oracle.dbtools.core.l8n.MessagesBase;

/**
 * The messages of the rcv checks.
 */
public final class CheckMessages extends MessagesBase {
    private static final CheckMessages INSTANCE = new CheckMessages();

    private CheckMessages() {
        super(CheckMessages.class.getName(), CheckMessages.class.getClassLoader());
    }

    public static String format(String key, Object... args) {
        return INSTANCE.formatImpl(key, args);
    }
}
