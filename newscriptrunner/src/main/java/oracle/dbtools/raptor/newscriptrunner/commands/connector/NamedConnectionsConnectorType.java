package oracle.dbtools.raptor.newscriptrunner.commands.connector;

/**
 * A connection opened from the saved connections (connect -name NAME).
 */
public class NamedConnectionsConnectorType implements ConnectorType {
}
