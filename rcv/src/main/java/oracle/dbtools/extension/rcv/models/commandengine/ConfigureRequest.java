/*
 * Calls ra_agent_configure through the given connection with the agent id, database unique name,
 * setting name and value, and turns its text answer into a response. Only the exact answer SUCCESS
 * gives a SUCCESS status; any other answer, null included, becomes FAILED with that answer as the
 * message. Instances are made through the Builder, which only wraps the private constructor.
 */
package oracle.dbtools.extension.rcv.models.commandengine;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Sets one backup configuration value through an agent session of the fleet engine. The engine
 * answers SUCCESS or the reason it refused.
 */
public class ConfigureRequest implements FleetEngineRequest<Void> {
    private final Connection conn;
    private final String dbUniqueName;
    private final int agentId;
    private final String name;
    private final String value;
    private final Logger logger;

    private ConfigureRequest(Connection conn, String dbUniqueName, int agentId, String name, String value, Logger logger) {
        this.conn = conn;
        this.dbUniqueName = dbUniqueName;
        this.agentId = agentId;
        this.name = name;
        this.value = value;
        this.logger = logger;
    }

    @Override
    public FleetEngineResponse<Void> execute() throws SQLException {
        // The binds must follow the function's parameter order: agent id, unique name, setting
        // name, value.
        try (PreparedStatement ps = conn.prepareStatement("select ra_agent_configure(?, ?, ?, ?) from dual")) {
            ps.setInt(1, agentId);
            ps.setString(2, dbUniqueName);
            ps.setString(3, name);
            ps.setString(4, value);
            String answer;
            try (ResultSet rs = ps.executeQuery()) {
                rs.next();
                answer = rs.getString(1);
            }
            // Logging at FINE is skipped when no logger was given.
            if (logger != null) {
                logger.log(Level.FINE, "Fleet engine: configure " + name + ": " + answer);
            }
            // The comparison is exact and case-sensitive, so an answer of 'success' counts as
            // FAILED.
            if ("SUCCESS".equals(answer)) {
                return new FleetEngineResponse<>(FleetEngineResponse.Status.SUCCESS, null, null);
            }
            return new FleetEngineResponse<>(FleetEngineResponse.Status.FAILED, answer, null);
        }
    }

    public static class Builder {
        private final ConfigureRequest request;

        public Builder(Connection conn, String dbUniqueName, int agentId, String name, String value, Logger logger) {
            request = new ConfigureRequest(conn, dbUniqueName, agentId, name, value, logger);
        }

        public ConfigureRequest build() {
            return request;
        }
    }
}
