package oracle.dbtools.extension.mcp.utils;

import oracle.dbtools.core.connections.storage.ConnectionDefinition;

/** Makes what list-connections shows of a saved connection. */
public final class ConnectionDetailsFactory {
    private ConnectionDetailsFactory() {
    }

    public static ConnectionDetails create(ConnectionDefinition definition, boolean showDetails) {
        return new ConnectionDetails(definition, showDetails);
    }

    /** A saved connection as listed: its name, with its user, connect string and kind when details are asked for. */
    public static final class ConnectionDetails {
        private final ConnectionDefinition definition;
        private final boolean showDetails;

        private ConnectionDetails(ConnectionDefinition definition, boolean showDetails) {
            this.definition = definition;
            this.showDetails = showDetails;
        }

        public String getConnectionDisplay() {
            if (!showDetails) {
                return definition.getName();
            }
            return definition.getName() + " (" + definition.getDbtoolsProperties().getProperty(ConnectionDefinition.USER_NAME)
                    + "@" + definition.getDbtoolsProperties().getProperty(ConnectionDefinition.CONNECTION_STRING)
                    + ", " + ConnectionType.of(definition) + ")";
        }
    }
}
