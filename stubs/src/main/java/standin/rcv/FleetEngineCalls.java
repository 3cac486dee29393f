/*
 * Stand-in for the recovery service's database (the "fleet engine") and for the host facts of a
 * protected database: Java functions of the database stand-in (see oracle.jdbc.OracleDriver),
 * declared in the rcv section of its dictionary script. ra_agent_init opens an agent session and
 * returns its new id; ra_agent_configure stores a backup setting for a known agent.
 */
package standin.rcv;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public final class FleetEngineCalls {
    private FleetEngineCalls() {
    }

    public static int raAgentInit(Connection conn, String dbUniqueName, int instanceId) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement(
                "insert into PUBLIC.RA_AGENT(DB_UNIQUE_NAME, INSTANCE_ID) values (?, ?)", Statement.RETURN_GENERATED_KEYS)) {
            ps.setString(1, dbUniqueName);
            ps.setInt(2, instanceId);
            ps.executeUpdate();
            try (ResultSet rs = ps.getGeneratedKeys()) {
                rs.next();
                return rs.getInt(1);
            }
        }
    }

    public static String raAgentConfigure(Connection conn, int agentId, String dbUniqueName, String name, String value)
            throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement(
                "select count(*) from PUBLIC.RA_AGENT where AGENT_ID = ? and upper(DB_UNIQUE_NAME) = upper(?)")) {
            ps.setInt(1, agentId);
            ps.setString(2, dbUniqueName);
            try (ResultSet rs = ps.executeQuery()) {
                rs.next();
                if (rs.getInt(1) == 0) {
                    return "FAILED: no agent " + agentId + " for " + dbUniqueName;
                }
            }
        }
        if (name == null || name.isBlank() || value == null) {
            return "FAILED: a name and a value are required";
        }
        try (PreparedStatement ps = conn.prepareStatement(
                "merge into PUBLIC.RA_CE_SITE_CONFIG key(CONFIGURATION_NAME) values (?, ?)")) {
            ps.setString(1, name.toLowerCase());
            ps.setString(2, value);
            ps.executeUpdate();
        }
        return "SUCCESS";
    }

    /** The name of the host the database runs on: this machine. */
    public static String hostName() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            return "localhost";
        }
    }
}
