package oracle.dbtools.extension.apex.help;

import oracle.dbtools.core.l8n.MessagesBase;

/**
 * Texts of the APEX installer that the project stage writes, from the ApexMessages bundle.
 */
public class ApexMessages extends MessagesBase {

    private static final ApexMessages INSTANCE = new ApexMessages();

    private ApexMessages() {
        super("oracle.dbtools.extension.apex.help.ApexMessages", ApexMessages.class.getClassLoader());
    }

    public static String getString(String key) {
        return INSTANCE.getStringImpl(key);
    }
}
