package oracle.dbtools.extension.mcp.utils;

import oracle.dbtools.core.connections.storage.ConnectionDefinition;

/**
 * How a saved connection names its database: ALL takes every kind; BASIC is host:port/service,
 * TNS an alias or a (DESCRIPTION=...) descriptor, CUSTOM a full JDBC URL.
 */
public enum ConnectionType {
    ALL, BASIC, TNS, CUSTOM;

    /** The kind of the saved connection's connect string. */
    public static ConnectionType of(ConnectionDefinition definition) {
        String spec = definition.getDbtoolsProperties().getProperty(ConnectionDefinition.CONNECTION_STRING);
        spec = spec == null ? "" : spec.trim();
        if (spec.startsWith("jdbc:")) {
            return CUSTOM;
        }
        return spec.startsWith("(") || !spec.matches(".*[:/].*") ? TNS : BASIC;
    }
}
