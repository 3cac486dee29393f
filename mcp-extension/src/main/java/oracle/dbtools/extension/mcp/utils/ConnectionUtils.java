package oracle.dbtools.extension.mcp.utils;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;

import oracle.dbtools.core.connections.util.ConnectionsSupport;

/** The saved connections that list-connections shows. */
public final class ConnectionUtils {
    private ConnectionUtils() {
    }

    /** The saved connections of the default store that every filter accepts, by name. */
    public static List<ConnectionDetailsFactory.ConnectionDetails> listConnections(boolean showDetails,
            ConnectionFilter... filters) throws SQLException {
        return ConnectionsSupport.ofDefaultStore().getDefinitions().stream()
                .filter(d -> Arrays.stream(filters).allMatch(f -> f.accept(d)))
                .map(d -> ConnectionDetailsFactory.create(d, showDetails))
                .toList();
    }
}
