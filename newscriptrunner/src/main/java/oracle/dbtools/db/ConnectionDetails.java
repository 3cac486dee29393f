package oracle.dbtools.db;

import java.sql.Connection;

/**
 * A connection of the session with the URL it was opened on.
 */
public class ConnectionDetails {

    private final String url;
    private Connection conn;

    public ConnectionDetails(String url) {
        this.url = url;
    }

    public Connection getConn() {
        return conn;
    }

    public void setConn(Connection conn) {
        this.conn = conn;
    }
}
