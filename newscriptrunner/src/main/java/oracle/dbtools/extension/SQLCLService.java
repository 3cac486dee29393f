package oracle.dbtools.extension;

import oracle.dbtools.raptor.newscriptrunner.CommandListener;

/**
 * An extension of the shell, found through ServiceLoader: the shell registers its command
 * listener when the extension is enabled.
 */
public interface SQLCLService {

    Class<? extends CommandListener> getCommandListener();

    String getExtensionName();

    String getExtensionDescription();

    String getExtensionVersion();

    default boolean isEnabled() {
        return true;
    }
}
