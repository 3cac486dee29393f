package oracle.dbtools.db;

import java.sql.Connection;

/**
 * Names a connection for the trackers that keep facts about its database.
 */
public final class DefaultConnectionIdentifier {

    private final Connection conn;

    private DefaultConnectionIdentifier(Connection conn) {
        this.conn = conn;
    }

    public static DefaultConnectionIdentifier createIdentifier(Connection conn) {
        return new DefaultConnectionIdentifier(conn);
    }

    public Connection getConnection() {
        return conn;
    }
}
