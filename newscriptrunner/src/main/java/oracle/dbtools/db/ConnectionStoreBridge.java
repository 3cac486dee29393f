package oracle.dbtools.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;

/**
 * The connections a session opened, kept per context, so that they are closed with it
 * (DISCONNECT and the end of the shell close them all).
 */
public class ConnectionStoreBridge {

    private final List<ConnectionDetails> connections = new ArrayList<>();

    static {
        ScriptRunnerContext.registerService(ConnectionStoreBridge.class, ctx -> new ConnectionStoreBridge());
    }

    public static ConnectionStoreBridge getBridge(ScriptRunnerContext ctx) {
        return ctx.getService(ConnectionStoreBridge.class);
    }

    public synchronized void addConnection(ConnectionDetails details) {
        connections.add(details);
    }

    /** Closes every connection kept here. */
    public synchronized void closeAll() {
        for (ConnectionDetails d : connections) {
            try {
                Connection c = d.getConn();
                if (c != null && !c.isClosed()) {
                    c.close();
                }
            } catch (SQLException e) {
                // already gone
            }
        }
        connections.clear();
    }
}
