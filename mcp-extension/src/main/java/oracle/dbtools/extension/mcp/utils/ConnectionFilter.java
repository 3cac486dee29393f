package oracle.dbtools.extension.mcp.utils;

import java.util.Locale;

import oracle.dbtools.core.connections.storage.ConnectionDefinition;

/** Which saved connections list-connections shows. */
public interface ConnectionFilter {
    /** Takes every connection. */
    ConnectionFilter DEFAULT_FILTER = definition -> true;

    boolean accept(ConnectionDefinition definition);

    /** The connections whose name contains the text, ignoring case. */
    final class NameFilter {
        private NameFilter() {
        }

        public static ConnectionFilter of(String name) {
            String text = name.toLowerCase(Locale.ROOT);
            return definition -> definition.getName().toLowerCase(Locale.ROOT).contains(text);
        }
    }

    /** The connections of the user, ignoring case. */
    final class UserFilter {
        private UserFilter() {
        }

        public static ConnectionFilter of(String user) {
            return definition -> user.equalsIgnoreCase(
                    definition.getDbtoolsProperties().getProperty(ConnectionDefinition.USER_NAME));
        }
    }

    /** The connections of the kind; ALL takes every one. */
    final class ConnectionTypeFilter {
        private ConnectionTypeFilter() {
        }

        public static ConnectionFilter of(ConnectionType type) {
            return definition -> type == ConnectionType.ALL || type == ConnectionType.of(definition);
        }
    }
}
