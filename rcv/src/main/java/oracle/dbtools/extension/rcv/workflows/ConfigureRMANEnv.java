/*
 * Generates two helper files for running RMAN for one protected database. Both go under an
 * rman_env folder in the database's metadata directory. The first is a shell script that exports
 * ORACLE_HOME, PATH, ORACLE_SID and TNS_ADMIN. The second is an RMAN command file template that
 * turns on encryption, applies any stored encryption and compression algorithms, turns on
 * controlfile autobackup and allocates an SBT channel. That channel uses the wallet, credential
 * alias and library location from the protected database cache. run() writes the shell script,
 * then the template, then logs the commands that source the script and run RMAN with the template.
 */
package oracle.dbtools.extension.rcv.workflows;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.Connection;
import java.util.Map;
import java.util.logging.Level;

import oracle.dbtools.extension.rcv.commands.RCVCommand;
import oracle.dbtools.extension.rcv.models.database.Database;
import oracle.dbtools.extension.rcv.models.database.DatabaseConfig;
import oracle.dbtools.extension.rcv.models.database.FleetAgentContext;
import oracle.dbtools.extension.rcv.models.database.ProtectedDatabaseCache;
import oracle.dbtools.extension.rcv.utils.Utils;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.util.parser.ParsedCommand;

public class ConfigureRMANEnv extends ProtectedDatabaseWorkflow<Void> {

    /**
     * Field initializers run just after the superclass constructor returns. This means
     * getDbUniqueName() must already work at that point. The context and its cache are then
     * fetched once per instance.
     */
    private FleetAgentContext fleetAgentContext = FleetAgentContext.get(getDbUniqueName());
    ProtectedDatabaseCache metadata = fleetAgentContext.getProtectedDatabaseCache();

    private ConfigureRMANEnv(Connection conn, ScriptRunnerContext ctx) {
        super(RCVCommand.SubCommand.CONFIGURE_RMAN_ENV, conn, ctx);
    }

    public static class Builder extends Workflow.Builder<Builder> {

        private ConfigureRMANEnv configureRMANEnv;

        public Builder(ParsedCommand command, Connection conn, ScriptRunnerContext context) {
            super(command, conn, context);
            configureRMANEnv = new ConfigureRMANEnv(conn, context);
        }

        public Builder(Connection conn, ScriptRunnerContext context) {
            super(conn, context);
            configureRMANEnv = new ConfigureRMANEnv(conn, context);
        }

        @Override
        public ConfigureRMANEnv build() {
            // This workflow takes no options, so build() returns the instance unchanged.
            return configureRMANEnv;
        }

        @Override
        public Builder self() {
            return this;

        }

    }

    @Override
    public String getLockFileName() {
        // Unlike the global authentication lock, this lock sits in the database's own locks
        // directory. Different databases can therefore hold it independently.
        return String.join(File.separator,
                FleetAgentContext.get(getDbUniqueName()).getLocksDirectory(),
                RCVCommand.SubCommand.CONFIGURE_RMAN_ENV + ".lock"
        );
    }

    @Override
    public Void run() {
        WorkflowLogger logger = getLogger();

        String shellScript = String.join(File.separator, fleetAgentContext.getMetadataDirectory(), "rman_env", "rman_env.sh");
        String rmanScript = String.join(File.separator, fleetAgentContext.getMetadataDirectory(), "rman_env", "rcv_restore_template.rman");

        generateEnvironmentShellScript(shellScript);
        generateRMANScript(rmanScript, shellScript);

        // The catalog connection uses an empty user with the wallet credential alias. For alias
        // "ra1" this gives "rman target / catalog /@ra1 cmdfile <template path>".
        String runRMAN = "rman target / catalog /@" + metadata.getCredentialAlias() + " cmdfile " + rmanScript;

        logger.log(Level.INFO, "Generated a template backup script " + rmanScript);

        logger.log(Level.INFO, "Edit the script with RMAN commands to run.");

        logger.log(Level.INFO, "To run the script, run the following:");
        logger.log(Level.INFO, "\tsource " + shellScript);
        logger.log(Level.INFO, "\t" + runRMAN);

        return null;
    }

    private String getEnvString() {
        // With wallet /w and alias ra1, this produces ENV=(RA_WALLET='location=file:/w
        // credential_alias=ra1', RA_FORMAT=TRUE). That string is placed in the channel's PARMS.
        String envSetting ="ENV=(RA_WALLET='location=file:%s credential_alias=%s', RA_FORMAT=TRUE)";
        return String.format(envSetting, metadata.getWalletLocation(), metadata.getCredentialAlias());
    }

    private void generateEnvironmentShellScript(String outputFile) {
        Database database = getDatabase();
        String oracleSid = database.getDatabaseMetadataCache().getOracleSid();
        String tnsAdmin = database.getFleetAgentContext().getTnsAdmin();
        String oracleHome = DatabaseConfig.getOracleHome(database.getDbUniqueName());

        String[] lines = {
                "export ORACLE_HOME=" + oracleHome,
                "export PATH=$ORACLE_HOME/bin:$PATH",
                "export ORACLE_SID=" + oracleSid,
                "export TNS_ADMIN=" + tnsAdmin,
        };

        // The parent folder is created first because FileWriter does not create directories. An
        // existing script is overwritten.
        Utils.createParentDirectoryForFile(outputFile);
        try (FileWriter writer = new FileWriter(outputFile)) {
            writer.write(String.join(System.lineSeparator(), lines));
            writer.write(System.lineSeparator()); // add trailing newline
        } catch (IOException e) {
            throw new RuntimeException(
                    "Failed to generate shell script to configure environment to connect to the recovery catalog", e);
        }

    }

    private void generateRMANScript(String outputFile, String envSourceFile) {
        Utils.createParentDirectoryForFile(outputFile);

        Map<String, String> config = ShowRMANConfig.getRMANConfig(getDbUniqueName());

        // When a key is absent, the entry is an empty string and appears in the template as a
        // blank line.
        String setEncryptionAlgorithm = config.containsKey("encryption_algorithm")
                ? String.format("set encryption algorithm '%s';", config.get("encryption_algorithm"))
                : "";
        String setCompressionAlgorithm = config.containsKey("compression_algorithm")
                ? String.format("set compression algorithm '%s';", config.get("compression_algorithm"))
                : "";

        String channelName = "rcv_" + getDbUniqueName() + "_channel";
        // The string is inserted through %s, so String.format copies %d and %U into the template
        // as literal text for RMAN to expand.
        String format = "rcv_%d_%U";

        String envString = getEnvString();
        String runRman = "rman target / catalog /@" + metadata.getCredentialAlias() + " cmdfile " + outputFile;

        // For database unique name "orcl", the channel is named rcv_orcl_channel. The closing
        // brace comes after the comment lines, so any commands the user adds fall inside the run
        // block.
        String[] lines = {
                "set encryption on;",
                setEncryptionAlgorithm,
                setCompressionAlgorithm,
                "configure controlfile autobackup on;",
                "run {",
                String.format("allocate channel %s type SBT_TAPE format '%s' parms \"SBT_LIBRARY=%s, %s\";",
                        channelName,
                        format,
                        metadata.getLibraLocation(),
                        envString
                ),
                "# Provide RMAN Commands Here",
                "# To run this script:",
                "# source " + envSourceFile,
                "# " + runRman,
                "}"
        };

        // FileWriter truncates the file, so running the workflow again replaces the template along
        // with any edits made to it.
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(outputFile))) {
            for (String line : lines) {
                writer.write(line);
                writer.newLine();
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
