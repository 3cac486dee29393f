/*
 * Prints the fleet engine's restore ranges for the current database as a table of low time, high
 * time and restore point name. run connects to the engine by the database's unique name and
 * replaces that name with the one recorded in ra_user_database. It then queries ra_restore_range
 * for that name, ignoring case and ordered by low time. The builder only creates the instance. SQL
 * errors are logged at FINE and rethrown as a Result error.
 */
package oracle.dbtools.extension.rcv.workflows;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.logging.Level;

import oracle.dbtools.db.DBUtil;
import oracle.dbtools.extension.rcv.commands.RCVCommand;
import oracle.dbtools.extension.rcv.models.database.Database;
import oracle.dbtools.extension.rcv.utils.FleetEngine;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.util.parser.ParsedCommand;

public class ShowRestoreRange extends ProtectedDatabaseWorkflow<Void> {
    /**
     * These labels head the table, and the lengths of LOW_TIME and HIGH_TIME set the column widths
     * below.
     */
    private static final String DB_UNIQUE_NAME = "DB Unique Name";
    private static final String LOW_TIME = "Low Time";
    private static final String HIGH_TIME = "High Time";
    private static final String RESTORE_POINT_NAME = "Restore Point Name";

    private ShowRestoreRange(Connection conn, ScriptRunnerContext ctx) {
        super(RCVCommand.SubCommand.SHOW_RESTORE_RANGE, conn, ctx);
    }


    public static class Builder extends Workflow.Builder<Builder> {

        private ShowRestoreRange showRestoreRange;

        /**
         * Base builder constructor using parsed command.
         *
         * @param command the parsed command to be aligned to the workflow
         * @param conn    the connection
         * @param context script runner context
         */
        public Builder(ParsedCommand command, Connection conn, ScriptRunnerContext context) {
            super(command, conn, context);
            showRestoreRange = new ShowRestoreRange(conn, context);
        }

        /**
         * Builder constructor.
         *
         * @param conn    the connection
         * @param context script runner context
         */
        public Builder(Connection conn, ScriptRunnerContext context) {
            super(conn, context);
            showRestoreRange = new ShowRestoreRange(conn, context);
        }

        @Override
        public ShowRestoreRange build() {
            return showRestoreRange;
        }

        @Override
        public Builder self() {
            return this;
        }
    }

    @Override
    public Void run() {
        final WorkflowLogger logger = getLogger();
        logger.log(Level.INFO, "Log file: " + logger.getLogFile());
        final Database database = getDatabase();
        String dbUniqueName = database.getDbUniqueName();
        final String WHO_AM_I = "select tenant_name, db_unique_name FROM ra_user_database";
        final String GET_RESTORE_RANGE = "select low_time, high_time, keepbkp_rspname from ra_restore_range where upper(db_unique_name) = ? order by low_time";


        try (Connection fleetEngineConnection = FleetEngine.getEngineConnection(dbUniqueName)) {
            // If several rows come back the last one wins; if none, the name from the connection's
            // database is kept.
            try (ResultSet rs = DBUtil.getInstance(fleetEngineConnection).executeOracleQuery(WHO_AM_I, null)) {
                if (rs != null) {
                    while (rs.next()) {
                        dbUniqueName = rs.getString("db_unique_name");
                    }
                }
            }

            // The name is upper-cased to match the query's upper(db_unique_name), which makes the
            // comparison case-insensitive.
            try (ResultSet rs = DBUtil.getInstance(fleetEngineConnection).executeQuery(GET_RESTORE_RANGE, List.of(dbUniqueName.toUpperCase()))) {
                if (rs != null) {
                    int rows = 0;
                    boolean printHeader = true;
                    int columnWidth = 30;
                    // The widths are 30 minus the label length: 30 - 8 = 22 for Low Time and 30 -
                    // 9 = 21 for High Time. The first two columns are therefore narrower than 30,
                    // while the separator is 90 dashes.
                    int padding1 = Math.max(columnWidth - LOW_TIME.length(), 1);
                    int padding2 = Math.max(columnWidth - HIGH_TIME.length(), 1);
                    while (rs.next()) {
                        rows++;
                        String lowTime = rs.getString("low_time");
                        String highTime = rs.getString("high_time");
                        String rspname = rs.getString("keepbkp_rspname");
                        // The header is printed only when the first row arrives, so an empty
                        // result prints just the no-range message.
                        if (printHeader) {
                            logger.info(DB_UNIQUE_NAME + ": " + dbUniqueName);
                            String header = String.format("%-" + padding1 + "s | %-" + padding2 + "s | %-30s", LOW_TIME, HIGH_TIME, RESTORE_POINT_NAME);
                            logger.log(Level.INFO, header);
                            logger.log(Level.INFO, "-".repeat(columnWidth * 3));
                            printHeader = false;
                        }
                        // A null restore point name becomes blank; String.format would otherwise
                        // print "null".
                        rspname = (rspname == null) ? "" : rspname;
                        String row = String.format("%-" + padding1 + "s | %-" + padding2 + "s | %-30s", lowTime, highTime, rspname);
                        logger.info(row);
                    }
                    if (rows == 0) {
                        logger.info("No restore range found for " + dbUniqueName + ". Please verify if backups are running.");
                    }
                } else {
                    // A null result set gives a shorter message that does not name the database.
                    logger.log(Level.INFO, "No restore range found.");
                }
            }
        } catch (SQLException e) {
            logger.log(Level.FINE, e.getMessage());
            throw Result.databaseSqlException("Failed to get restore range", e);
        }


        return null;
    }
}
