package oracle.dbtools.raptor.newscriptrunner.commands.connector;

/**
 * How the current connection was made: from a connect string or from a saved connection.
 */
public interface ConnectorType {
}
