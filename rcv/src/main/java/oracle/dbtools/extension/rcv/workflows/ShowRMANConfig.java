/*
 * Lists the fleet engine's site configuration as a two-column table of names and values.
 * getRMANConfig opens its own engine connection for a database unique name, reads all rows of
 * ra_ce_site_config into a map, and closes the connection. run formats that map into rows, always
 * hiding the two level backup entries and hiding ocpu_per_node outside OCI. build opens and closes
 * an engine connection for the database once, so an unreachable engine stops the build with a
 * FleetAgentException before run starts.
 */
package oracle.dbtools.extension.rcv.workflows;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import oracle.dbtools.db.DBUtil;
import oracle.dbtools.extension.rcv.commands.RCVCommand;
import oracle.dbtools.extension.rcv.commands.RcvMessages;
import oracle.dbtools.extension.rcv.exceptions.ErrorCode;
import oracle.dbtools.extension.rcv.exceptions.FleetAgentException;
import oracle.dbtools.extension.rcv.models.GlobalMetadata;
import oracle.dbtools.extension.rcv.models.database.Database;
import oracle.dbtools.extension.rcv.utils.FleetEngine;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.util.parser.ParsedCommand;

/**
 * A workflow to show the RMAN configurations
 */

public class ShowRMANConfig extends ProtectedDatabaseWorkflow<Void> {
    /**
     * Names are lower-cased before the lookup, so these exclusions ignore case.
     */
    private static Set<String> excludedParameters = Set.of("backup_level_one_database",
            "backup_level_zero_database");


    private Connection fleetEngineConn;

    private ParsedCommand command;

    private ShowRMANConfig(Connection conn, ScriptRunnerContext ctx) {
        super(RCVCommand.SubCommand.SHOW_RMAN, conn, ctx);
    }


    public static class Builder extends Workflow.Builder<Builder> {

        private ShowRMANConfig showRMANConfig;

        /**
         * Base builder constructor using parsed command.
         *
         * @param command the parsed command to be aligned to the workflow
         * @param conn    the connection
         * @param context script runner context
         */
        public Builder(ParsedCommand command, Connection conn, ScriptRunnerContext context) {
            super(command, conn, context);
            showRMANConfig = new ShowRMANConfig(conn, context);
        }

        /**
         * Builder constructor.
         *
         * @param conn    the connection
         * @param context script runner context
         */
        public Builder(Connection conn, ScriptRunnerContext context) {
            super(conn, context);
            showRMANConfig = new ShowRMANConfig(conn, context);
        }

        @Override
        public ShowRMANConfig build() {
            Database database = showRMANConfig.getDatabase();
            // run reads through a connection of its own, so this one is closed again once opened.
            try (Connection fleetEngineConn = FleetEngine.getEngineConnection(database)) {
                showRMANConfig.fleetEngineConn = fleetEngineConn;
            } catch (SQLException e) {
                throw new FleetAgentException(ErrorCode.FENG_DATABASE_SQL_ERROR, RcvMessages.format("FENG_INIT_CONNECTION_ERROR_MSG"), e);
            }
            return showRMANConfig;
        }

        @Override
        public Builder self() {
            return this;
        }
    }

    @Override
    public Void run() {
        final WorkflowLogger logger = getLogger();
        logger.info("Log file: " + logger.getLogFile());
        final GlobalMetadata globalMetadata = GlobalMetadata.load();
        Map<String, String> config = getRMANConfig(getDbUniqueName());
        // The name column is one wider than the longest name but never under 30: a 42-character
        // name gives 43, and short names or an empty map give 30.
        int maxNameWidth = Math.max(30, 1 + config.keySet().stream().mapToInt(String::length).max().orElse(0));
        String header = String.format("%-" + maxNameWidth + "s | %-30s", "Config Name", "Config Value");
        logger.log(Level.INFO, header);
        // The separator is always 70 dashes, whatever the computed name width.
        logger.log(Level.INFO, "-".repeat(70));

        // The map is a HashMap, so rows print in its iteration order, not the name order the query
        // used.
        for (String name : config.keySet()) {
            // ocpu_per_node is matched ignoring case and shown only when the global metadata
            // reports running in OCI.
            if (name.equalsIgnoreCase("ocpu_per_node") && !globalMetadata.inOCI()) {
                continue;
            }
            if (excludedParameters.contains(name.toLowerCase())) {
                continue;
            }
            String value = config.get(name);
            String row = String.format("%-" + maxNameWidth + "s | %-30s", name, value);
            logger.log(Level.INFO, row);
        }

        return null;
    }

    /**
     * Static and self-contained: each call opens a fresh engine connection and closes it with the
     * result set. A null result set gives an empty map, and a repeated name keeps the last row's
     * value.
     */
    public static Map<String, String> getRMANConfig(String dbUniqueName) {
        HashMap<String, String> config = new HashMap<>();
        final String CONFIGURATION_NAME = "configuration_name";
        final String CONFIGURATION_VALUE = "configuration_value";
        String GET_CONFIG_SQL = String.format("select %s, %s from ra_ce_site_config order by %s", CONFIGURATION_NAME,
                CONFIGURATION_VALUE, CONFIGURATION_NAME);

        try (Connection fleetEngineConnection = FleetEngine.getEngineConnection(dbUniqueName);
             ResultSet rs = DBUtil.getInstance(fleetEngineConnection).executeOracleQuery(GET_CONFIG_SQL, null)) {
            if (rs != null) {
                while (rs.next()) {
                    String name = rs.getString(CONFIGURATION_NAME);
                    String value = rs.getString(CONFIGURATION_VALUE);
                    config.put(name, value);
                }
            }
        } catch (SQLException e) {
            throw new FleetAgentException(ErrorCode.FENG_DATABASE_SQL_ERROR, RcvMessages.format("FENG_GET_BACKUP_CONFIG_VALUES_ERROR_MSG"), e);
        }
        return config;
    }
}
