package oracle.dbtools.extension;

import java.util.List;

import oracle.dbtools.raptor.newscriptrunner.CommandListener;

/**
 * An extension with several commands: the shell registers each of getCommandListeners.
 */
public interface MultiCommandSQLCLService extends SQLCLService {

    List<Class<? extends CommandListener>> getCommandListeners();
}
