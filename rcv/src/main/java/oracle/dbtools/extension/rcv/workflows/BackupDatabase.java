/*
 * Takes an on-demand level 0 or level 1 backup of a protected database. The Builder fixes the
 * level, from an explicit call or the LEVEL option, defaulting to 1. run() first checks that the
 * encryption wallet is usable and aborts on failure. It then sets the matching backup flag through
 * a ConfigureRMAN workflow and runs an unscheduled FetchTask. Both sub-workflows log through the
 * quiet logger and run under their lock.
 */
package oracle.dbtools.extension.rcv.workflows;

import java.sql.Connection;
import java.util.logging.Level;

import oracle.dbtools.extension.rcv.check.CheckResult;
import oracle.dbtools.extension.rcv.check.onboarding.EncryptionWalletCheck;
import oracle.dbtools.extension.rcv.commands.RCVCommand;
import oracle.dbtools.extension.rcv.commands.RCVOptions;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.util.parser.ParsedCommand;

public class BackupDatabase extends ProtectedDatabaseWorkflow<Void> {
    /**
     * Backup level; only 0 or 1 is accepted, and 1 is used when nothing is given.
     */
    private int level = 1;

    private BackupDatabase(Connection conn, ScriptRunnerContext ctx) {
        super(RCVCommand.SubCommand.BACKUP_DATABASE, conn, ctx);
    }

    public static class Builder extends Workflow.Builder<Builder> {

        private BackupDatabase backupDatabase;

        public Builder(ParsedCommand command, Connection conn, ScriptRunnerContext context) {
            super(command, conn, context);
            this.backupDatabase = new BackupDatabase(conn, context);
        }

        public Builder(Connection conn, ScriptRunnerContext context) {
            super(conn, context);
            this.backupDatabase = new BackupDatabase(conn, context);
        }

        public Builder level(int level) {
            // Rejects every other level with an invalid-option error.
            if (level != 0 && level != 1) {
                throw Result.invalidOptionException("level must be 0 or 1");
            }

            this.backupDatabase.level = level;

            return this;
        }

        @Override
        public BackupDatabase build() {
            ParsedCommand command = getParsedCommand();

            if (command != null) {
                // The option value goes through level(), so a bad option is rejected. A missing
                // option resets the level to 1, overriding any earlier level() call.
                if (command.getOptionValue(RCVOptions.Options.LEVEL) != null) {
                    level(command.getOptionValue(RCVOptions.Options.LEVEL));
                } else {
                    this.backupDatabase.level = 1;
                }
            }

            return this.backupDatabase;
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
        initState();

        // check if the wallet is not open
        EncryptionWalletCheck walletCheck = new EncryptionWalletCheck(getConnection());
        walletCheck.setLogger(getQuietLogger());

        CheckResult checkResult = walletCheck.run();

        // A failing wallet check stops the backup before any config is changed; the action plan,
        // when present, is logged at FINE.
        if (checkResult.getStatus().equals(CheckResult.Status.FAIL)) {
            if (checkResult.getActionPlan() != null) {
                logger.log(Level.FINE, checkResult.getActionPlan());
            }
            throw Result.precheckError(checkResult.getMessage());
        }


        setBackupFlag();
        takeBackup();

        return null;
    }

    private void setBackupFlag() {
        getLogger();
        // Level 0 sets backup_level_zero_database and level 1 sets backup_level_one_database;
        // either is set to "true".
        String configName = level == 0 ? "backup_level_zero_database" : "backup_level_one_database";
        String configValue = "true";

        ConfigureRMAN configureRMANWorkflow = new ConfigureRMAN.Builder(getConnection(), getContext(), configName, configValue)
                                                                   .fetchLatestConfig(true)
                                                                   .build();
        configureRMANWorkflow.setLogger(getQuietLogger());
        configureRMANWorkflow.runWithLock();
    }

    private void takeBackup() {
        Connection conn = getConnection();
        // The task is built unscheduled and without fetching the latest config; the flag set just
        // before it is written with fetchLatestConfig enabled.
        FetchTask fetchTask = new FetchTask.Builder(conn, getContext()).fetchLatestConfig(false)
                                                                       .scheduled(false)
                                                                       .build();

        fetchTask.setLogger(getQuietLogger());
        fetchTask.runWithLock();
    }
}
