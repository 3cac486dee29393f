/*
 * Gives the stage process its message texts through one instance, built when the class loads and
 * tied to the named bundle and this class's loader; get and format hand the key, and any
 * arguments, to that instance.
 */
package oracle.dbtools.extension.project.commands.stage;

import oracle.dbtools.core.l8n.MessagesBase;

/**
 * The messages of the stage and release process, read from the StageMessages bundle.
 */
public class StageMessages extends MessagesBase {

    private static final String BUNDLE_NAME = "oracle.dbtools.extension.project.commands.stage.StageMessages";

    private static final StageMessages INSTANCE = new StageMessages();

    private StageMessages() {
        super(BUNDLE_NAME, StageMessages.class.getClassLoader());
    }

    public static String get(String key) {
        return INSTANCE.getStringImpl(key);
    }

    public static String format(String key, Object... arguments) {
        return INSTANCE.formatImpl(key, arguments);
    }
}
