/*
 * Calls ra_agent_init with the database unique name and instance id and returns the integer it
 * yields as the data of a SUCCESS response. No answer is read as a failure: the status is always
 * SUCCESS, and SQL errors reach the caller as SQLException. Instances are made through the
 * Builder, which only wraps the private constructor.
 */
package oracle.dbtools.extension.rcv.models.commandengine;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Opens an agent session with the fleet engine for an instance of the database; the answer is the
 * new agent id.
 */
public class InitRequest implements FleetEngineRequest<Integer> {
    private final Connection conn;
    private final String dbUniqueName;
    private final int instanceId;
    private final Logger logger;

    private InitRequest(Connection conn, String dbUniqueName, int instanceId, Logger logger) {
        this.conn = conn;
        this.dbUniqueName = dbUniqueName;
        this.instanceId = instanceId;
        this.logger = logger;
    }

    @Override
    public FleetEngineResponse<Integer> execute() throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement("select ra_agent_init(?, ?) from dual")) {
            // The binds follow the function's parameter order: unique name, then instance id.
            ps.setString(1, dbUniqueName);
            ps.setInt(2, instanceId);
            int agentId;
            try (ResultSet rs = ps.executeQuery()) {
                rs.next();
                // getInt gives 0 for a SQL NULL, so a null answer reads as agent id 0.
                agentId = rs.getInt(1);
            }
            // Logging at FINE is skipped when no logger was given.
            if (logger != null) {
                logger.log(Level.FINE, "Fleet engine agent id " + agentId);
            }
            return new FleetEngineResponse<>(FleetEngineResponse.Status.SUCCESS, null, agentId);
        }
    }

    public static class Builder {
        private final InitRequest request;

        public Builder(Connection conn, String dbUniqueName, int instanceId, Logger logger) {
            request = new InitRequest(conn, dbUniqueName, instanceId, logger);
        }

        public InitRequest build() {
            return request;
        }
    }
}
