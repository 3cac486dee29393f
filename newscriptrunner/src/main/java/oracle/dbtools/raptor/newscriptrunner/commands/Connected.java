package oracle.dbtools.raptor.newscriptrunner.commands;

/**
 * A command that says whether it needs a connection.
 */
public interface Connected {

    boolean needsConnection();
}
