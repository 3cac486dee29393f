package oracle.dbtools.extension.rcv.workflows.check.rtrt;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * The messages of the rcv checks.
 */
public final class CheckMessages {
    private static final ResourceBundle BUNDLE = ResourceBundle.getBundle(CheckMessages.class.getName());

    private CheckMessages() {
    }

    public static String format(String key, Object... args) {
        return MessageFormat.format(BUNDLE.getString(key), args);
    }
}
