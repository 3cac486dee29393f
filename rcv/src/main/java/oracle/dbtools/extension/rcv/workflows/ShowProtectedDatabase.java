/*
 * Fetches one protected database from the Recovery Service and prints it, either as the model's
 * raw text or as a labelled summary that adds its protection policy and metrics. A Builder fills
 * in the database id, endpoint and full-output flag. With a parsed command these come from its
 * options; otherwise the id comes from the connection's database. run fills any id or endpoint
 * still null from the base workflow and its protected-database cache, then creates a
 * RecoveryClientManager. It returns the fetched object, or null when the service returns none.
 */
package oracle.dbtools.extension.rcv.workflows;

import com.oracle.bmc.model.BmcException;
import com.oracle.bmc.recovery.model.Metrics;
import com.oracle.bmc.recovery.model.ProtectedDatabase;
import com.oracle.bmc.recovery.model.ProtectionPolicy;

import java.sql.Connection;
import java.util.logging.Level;

import oracle.dbtools.extension.rcv.commands.RCVCommand;
import oracle.dbtools.extension.rcv.commands.RCVCommandBase;
import oracle.dbtools.extension.rcv.commands.RCVOptions;
import oracle.dbtools.extension.rcv.models.GlobalMetadata;
import oracle.dbtools.extension.rcv.oci.RecoveryClientManager;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.util.parser.ParsedCommand;

/**
 * A workflow to get a molded protected database object.
 */
public class ShowProtectedDatabase extends ProtectedDatabaseWorkflow<ProtectedDatabase> {

    /**
     * Created inside each run call from the endpoint resolved there, so it stays null until run
     * executes.
     */
    private RecoveryClientManager recoveryClientManager;
    private String protectedDatabaseId;
    private String endpoint;
    /**
     * Set only from the FULL flag in build, so it stays false when the workflow is built without a
     * parsed command.
     */
    private boolean printFullJson;

    /**
     * Use {@link ShowProtectedDatabase.Builder}. Do not instantiate this class directly.
     */
    private ShowProtectedDatabase(Connection conn, ScriptRunnerContext ctx) {
        super(RCVCommand.SubCommand.SHOW_DATABASE, conn, ctx);
    }

    /**
     * A builder class for {@link ShowProtectedDatabase}.
     */
    public static class Builder extends Workflow.Builder<ShowProtectedDatabase.Builder> {
        private ShowProtectedDatabase showProtectedDatabase;

        /**
         * Base builder constructor.
         *
         * @param command the parsed command to be aligned to the workflow
         * @param conn    the connection
         * @param context script runner context
         */
        public Builder(ParsedCommand command, Connection conn, ScriptRunnerContext context) {
            super(command, conn, context);
            // The workflow is created up front so that setters such as endpoint can write into it
            // before build is called.
            showProtectedDatabase = new ShowProtectedDatabase(conn, context);
        }

        /**
         * Base builder constructor.
         *
         * @param conn    the connection
         * @param context script runner context
         */
        public Builder(Connection conn, ScriptRunnerContext context) {
            super(conn, context);
            showProtectedDatabase = new ShowProtectedDatabase(conn, context);
            // Without a parsed command the id is read from the database behind the connection, and
            // build keeps it because the command is null on this path.
            showProtectedDatabase.protectedDatabaseId = RCVCommandBase.getDatabase(conn).getOcid();
        }

        /**
         * Sets the endpoint
         *
         * @param endpoint endpoint
         * @return this builder
         */
        public ShowProtectedDatabase.Builder endpoint(String endpoint) {
            showProtectedDatabase.endpoint = endpoint;
            return this;
        }

        /**
         * Builds the workflow.
         */
        @Override
        public ShowProtectedDatabase build() {
            ParsedCommand command = getParsedCommand();
            if (command != null) {
                // With a parsed command these three assignments replace earlier values, including
                // an endpoint given through endpoint().
                showProtectedDatabase.endpoint = command.getOptionValue(RCVOptions.Options.ENDPOINT);
                showProtectedDatabase.protectedDatabaseId = command.getOptionValue(RCVOptions.Options.ID);
                showProtectedDatabase.printFullJson = command.isFlagSet(RCVOptions.Options.FULL);
            }
            // Each call returns the same instance, so building twice yields one shared workflow.
            return showProtectedDatabase;
        }

        /**
         * A handle to pass itself
         */
        @Override
        public ShowProtectedDatabase.Builder self() {
            return this;
        }
    }

    @Override
    public ProtectedDatabase run() {
        final WorkflowLogger logger = getLogger();
        logger.log(Level.INFO, "Log file: " + logger.getLogFile());

        // A missing id is resolved here through the base workflow rather than failing.
        if (protectedDatabaseId == null) {
            protectedDatabaseId = getProtectedDatabaseOcid();
        }

        if (endpoint == null) {
            // The endpoint falls back to the value cached for this database's protected-database
            // record.
            endpoint = getDatabase().getFleetAgentContext().getProtectedDatabaseCache().getEndpoint();
        }

        final GlobalMetadata globalMetadata = GlobalMetadata.load();
        recoveryClientManager = new RecoveryClientManager(globalMetadata.getAuthentication(), endpoint, logger.getLogger());
        ProtectedDatabase protectedDatabase = null;

        // A BmcException is rethrown as a Result error carrying the id and the cache's metadata
        // file path.
        try {
            protectedDatabase = recoveryClientManager.getProtectedDatabase(protectedDatabaseId);
        } catch (BmcException e) {
            throw Result.rcvGetProtectedDatabaseError(protectedDatabaseId, getDatabase().getFleetAgentContext().getProtectedDatabaseCache().getMetadataFile(), e);
        }

        // A null result means the database is not onboarded; the user is told how to add it, and
        // callers must handle the null return.
        if (protectedDatabase == null) {
            logger.log(Level.INFO, "Database is not onboarded to Recovey Service. Please run 'rcv add protected_database' to onboard it.");
            return null;
        }

        if (printFullJson) {
            logger.log(Level.INFO, protectedDatabase.toString());
        } else {
            final Metrics metrics = protectedDatabase.getMetrics();
            // The summary needs one more service call to fetch the policy named by the database's
            // protection policy id.
            final ProtectionPolicy protectionPolicy = recoveryClientManager.getProtectionPolicy(protectedDatabase.getProtectionPolicyId());

            // A null unprotected window prints "Information not available" instead of a number of
            // seconds.
            final Float unprotectedWindow = metrics.getUnprotectedWindowInSeconds();
            final String notAvailable = "Information not available";

            logger.log(Level.INFO, "DB Unique Name:    " + protectedDatabase.getDbUniqueName());
            logger.log(Level.INFO, "Display Name:      " + protectedDatabase.getDisplayName());
            logger.log(Level.INFO, "OCID:              " + protectedDatabase.getId());
            logger.log(Level.INFO, "Compartment ID:    " + protectedDatabase.getCompartmentId());
            logger.log(Level.INFO, "Status:            " + protectedDatabase.getLifecycleState());
            logger.log(Level.INFO, "VPC User:          " + protectedDatabase.getVpcUserName());
            logger.log(Level.INFO, "Real-time Redo:    " + protectedDatabase.getIsRedoLogsShipped());
            logger.log(Level.INFO, "Protection Policy: ");
            logger.log(Level.INFO, "\tName:               " + protectionPolicy.getDisplayName());
            logger.log(Level.INFO, "\tID:                 " + protectedDatabase.getProtectionPolicyId());
            // Retention appears twice: here the policy's configured days, and below the database's
            // measured metric value.
            logger.log(Level.INFO, "\tRetention Period:  " + protectionPolicy.getBackupRetentionPeriodInDays() + " days");
            logger.log(Level.INFO, "Health:            " + protectedDatabase.getHealth());
            logger.log(Level.INFO, "Health Details:    " + protectedDatabase.getHealthDetails());
            logger.log(Level.INFO, "Metrics:");
            logger.log(Level.INFO, "\tMinimum Recovery Time:     " + metrics.getMinimumRecoveryNeededInDays() + " days");
            logger.log(Level.INFO, "\tUnprotected Window:        " + ((unprotectedWindow == null) ? notAvailable : unprotectedWindow + " seconds"));
            logger.log(Level.INFO, "\tRetention Period:          " + metrics.getRetentionPeriodInDays() + " days");
        }

        return protectedDatabase;
    }
}
