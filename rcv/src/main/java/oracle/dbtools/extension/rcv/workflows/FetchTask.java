/*
 * Carries out `rcv fetch config`. It optionally refreshes the database's configuration and wallet
 * first. Then, for each level-0 or level-1 backup request set to "true" in the recovery service
 * settings, it runs an RMAN backup and resets that setting to "false". Each backup uses a
 * generated RMAN command file and a separate rman process given the database's Oracle home, SID
 * and TNS_ADMIN. A failed backup throws before its request is cleared, so the request stays set
 * for the next run and a pending level-1 request is not reached in that run.
 */
package oracle.dbtools.extension.rcv.workflows;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import oracle.dbtools.extension.rcv.commands.RCVCommand;
import oracle.dbtools.extension.rcv.commands.RCVOptions;
import oracle.dbtools.extension.rcv.models.database.DatabaseConfig;
import oracle.dbtools.extension.rcv.models.database.FleetAgentContext;
import oracle.dbtools.extension.rcv.models.database.ProtectedDatabaseCache;
import oracle.dbtools.extension.rcv.models.systemcommands.SystemCommand;
import oracle.dbtools.extension.rcv.workflows.updateconfiguration.UpdateConfigurationStep;
import oracle.dbtools.extension.rcv.workflows.updateconfiguration.UpdateWalletStep;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.util.parser.ParsedCommand;

/**
 * The agent's periodic task (`rcv fetch config`, what the BACKUP job runs): fetches the latest
 * configuration and wallet entries, then takes the backups that the recovery service's settings
 * ask for (backup_level_zero_database, backup_level_one_database) with RMAN to the recovery
 * service, clearing each request once its backup succeeded.
 */
public class FetchTask extends ProtectedDatabaseWorkflow<Void> {
    /**
     * The index of each flag is the backup level it asks for: 0 first, then 1.
     */
    private static final String[] BACKUP_FLAGS = {"backup_level_zero_database", "backup_level_one_database"};

    /**
     * Defaults to fetching; Builder.fetchLatestConfig(false) skips both update steps.
     */
    private boolean fetchLatestConfig = true;
    /**
     * Only changes the log message of a backup.
     */
    private boolean scheduled;

    private FetchTask(Connection conn, ScriptRunnerContext ctx) {
        super(RCVCommand.SubCommand.FETCH_CONFIG, conn, ctx);
    }

    public static class Builder extends Workflow.Builder<Builder> {
        private final FetchTask fetchTask;

        public Builder(ParsedCommand command, Connection conn, ScriptRunnerContext context) {
            super(command, conn, context);
            fetchTask = new FetchTask(conn, context);
        }

        public Builder(Connection conn, ScriptRunnerContext context) {
            super(conn, context);
            fetchTask = new FetchTask(conn, context);
        }

        public Builder fetchLatestConfig(boolean fetch) {
            fetchTask.fetchLatestConfig = fetch;
            return this;
        }

        public Builder scheduled(boolean scheduled) {
            fetchTask.scheduled = scheduled;
            return this;
        }

        @Override
        public FetchTask build() {
            // When built from a parsed command, the SCHEDULED flag overrides any value given to
            // scheduled().
            if (getParsedCommand() != null) {
                fetchTask.scheduled = getParsedCommand().isFlagSet(RCVOptions.Options.SCHEDULED);
            }
            return fetchTask;
        }

        @Override
        public Builder self() {
            return this;
        }
    }

    @Override
    public Void run() {
        WorkflowLogger logger = getLogger();
        logger.info("Log file: " + logger.getLogFile());
        String db = getDbUniqueName();
        if (fetchLatestConfig) {
            // Both steps run before the settings are read below, so a request fetched now is acted
            // on in this same run.
            new UpdateConfigurationStep(db, getProtectedDatabaseOcid(), logger).run();
            new UpdateWalletStep(db, logger).run();
            logger.info("Fetched the latest configuration into " + FleetAgentContext.get(db).getTnsAdmin());
        }
        Map<String, String> config = ShowRMANConfig.getRMANConfig(db);
        for (int level = 0; level < BACKUP_FLAGS.length; level++) {
            // Only the value true, in any case, asks for a backup; a missing key is skipped.
            if ("true".equalsIgnoreCase(config.get(BACKUP_FLAGS[level]))) {
                backup(level);
                // The request is reset only after backup returned normally, quietly and without
                // fetching the configuration again.
                ConfigureRMAN clear = new ConfigureRMAN.Builder(getConnection(), getContext(), BACKUP_FLAGS[level], "false")
                        .fetchLatestConfig(false).build();
                clear.setLogger(getQuietLogger());
                clear.run();
            }
        }
        return null;
    }

    /** Runs an RMAN incremental backup of the given level to the recovery service's library. */
    private void backup(int level) {
        WorkflowLogger logger = getLogger();
        String db = getDbUniqueName();
        FleetAgentContext context = FleetAgentContext.get(db);
        ProtectedDatabaseCache cache = context.getProtectedDatabaseCache();
        String oracleHome = DatabaseConfig.getOracleHome(db);
        if (oracleHome == null) {
            throw Result.precheckError("ORACLE_HOME is not set: RMAN cannot be run.");
        }
        // One file per level in the scripts folder, overwritten on each run.
        String cmdFile = String.join(File.separator, context.getScriptsDirectory(), "backup_level_" + level + ".rman");
        // For db ORCL and level 1, the script allocates channel rcv_ORCL_channel of type SBT_TAPE
        // and runs "backup incremental level 1 database plus archivelog;". The doubled %% in the
        // format string leaves RMAN's %d and %U in the piece name.
        String[] lines = {
                "run {",
                String.format("allocate channel rcv_%s_channel type SBT_TAPE format 'rcv_%%d_%%U' parms \"SBT_LIBRARY=%s, "
                        + "ENV=(RA_WALLET='location=file:%s credential_alias=%s', RA_FORMAT=TRUE)\";",
                        db, cache.getLibraLocation(), cache.getWalletLocation(), cache.getCredentialAlias()),
                "backup incremental level " + level + " database plus archivelog;",
                "}",
                ""};
        try {
            Files.createDirectories(Paths.get(context.getScriptsDirectory()));
            Files.writeString(Paths.get(cmdFile), String.join(System.lineSeparator(), lines));
        } catch (IOException e) {
            throw Result.commandExecException("Failed to write " + cmdFile + ": " + e.getMessage());
        }
        logger.log(Level.INFO, "Taking a level " + level + " backup" + (scheduled ? " (scheduled)" : ""));
        // rman connects to the target with OS authentication (target /) and to the catalog with
        // the wallet credential named by the alias, resolved through TNS_ADMIN.
        SystemCommand.ExecutionResult result = new SystemCommand().logger(logger.getLogger())
                .setEnvironmentVariable("ORACLE_HOME", oracleHome)
                .setEnvironmentVariable("ORACLE_SID", getDatabase().getDatabaseMetadataCache().getOracleSid())
                .setEnvironmentVariable("TNS_ADMIN", context.getTnsAdmin())
                .run(List.of(String.join(File.separator, oracleHome, "bin", "rman"), "target", "/",
                        "catalog", "/@" + cache.getCredentialAlias(), "cmdfile", cmdFile));
        // The rman output goes into the error so the cause of the failure is visible.
        if (result.getReturnCode() != 0) {
            throw Result.commandExecException("The level " + level + " backup failed: " + result.getOutput());
        }
        logger.log(Level.INFO, "The level " + level + " backup completed.");
    }
}
