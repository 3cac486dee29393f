/*
 * Applies requested changes to an existing protected database. A Builder collects the attributes
 * to change, either from a parsed command's options or from its fluent setters, and run() passes
 * the supplied ones to a single UpdateProtectedDatabaseStep. When the password is being changed,
 * run() first obtains a new one and, after the remote update succeeds, writes it into the local
 * wallet and, when required, the ASM wallet. The same password flag decides whether a lock file
 * and a non-zero lock timeout apply.
 */
package oracle.dbtools.extension.rcv.workflows.configureeprotecteddatabase;

import com.oracle.bmc.recovery.model.RecoveryServiceSubnetInput;

import java.io.File;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import oracle.dbtools.extension.rcv.commands.RCVCommand;
import oracle.dbtools.extension.rcv.commands.RCVOptions;
import oracle.dbtools.extension.rcv.commands.RcvMessages;
import oracle.dbtools.extension.rcv.models.database.Database;
import oracle.dbtools.extension.rcv.models.database.FleetAgentContext;
import oracle.dbtools.extension.rcv.models.database.ProtectedDatabaseCache;
import oracle.dbtools.extension.rcv.utils.ConfigurationManager;
import oracle.dbtools.extension.rcv.utils.Utils;
import oracle.dbtools.extension.rcv.workflows.ProtectedDatabaseWorkflow;
import oracle.dbtools.extension.rcv.workflows.Result;
import oracle.dbtools.extension.rcv.workflows.Workflow;
import oracle.dbtools.extension.rcv.workflows.WorkflowLogger;
import oracle.dbtools.extension.rcv.workflows.addprotecteddatabase.OnboardDatabaseStep;
import oracle.dbtools.extension.rcv.workflows.updateconfiguration.UpdateWalletStep;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.util.parser.ParsedCommand;

public class ConfigureProtectedDatabase extends ProtectedDatabaseWorkflow<Void> {
    private boolean updatePassword;
    private String protectionPolicyId;
    /**
     * Starts as an empty list rather than null, so run() can test isEmpty() to learn whether
     * subnets were supplied.
     */
    private List<RecoveryServiceSubnetInput> recoverySubnets = new ArrayList<>();
    /**
     * Boxed so that null means "not supplied" and run() leaves the realtime redo setting
     * untouched.
     */
    private Boolean realtimeRedo;
    private String compartmentId;
    private boolean scheduled;
    private char[] password;
    private boolean requiresUpdate;

    public static class Builder extends Workflow.Builder<Builder> {

        private ConfigureProtectedDatabase configureProtectedDatabase;
        /**
         * Set by every setter except scheduled(); build() consults it only when there is no parsed
         * command.
         */
        private boolean requiresUpdate;

        public Builder(ParsedCommand command, Connection conn, ScriptRunnerContext context) {
            super(command, conn, context);
            configureProtectedDatabase = new ConfigureProtectedDatabase(conn, context);
        }

        public Builder(Connection conn, ScriptRunnerContext context) {
            super(conn, context);
            this.configureProtectedDatabase = new ConfigureProtectedDatabase(conn, context);
        }

        public Builder updatePassword() {
            configureProtectedDatabase.updatePassword = true;
            this.requiresUpdate = true;
            return this;
        }

        public Builder protectionPolicyId(String protectionPolicyId) {
            configureProtectedDatabase.protectionPolicyId = protectionPolicyId;
            this.requiresUpdate = true;
            return this;
        }

        /**
         * Each id is wrapped in its own RecoveryServiceSubnetInput and appended, so repeated
         * calls, or a later build() with a command, add to the list rather than replace it.
         */
        public Builder recoveryServiceSubnets(List<String> subnets) {
            for (String id : subnets) {
                configureProtectedDatabase.recoverySubnets.add(RecoveryServiceSubnetInput.builder()
                        .recoveryServiceSubnetId(id)
                        .build());
            }
            this.requiresUpdate = true;
            return this;
        }

        public Builder realtimeRedo(boolean realtimeRedo) {
            configureProtectedDatabase.realtimeRedo = realtimeRedo;
            this.requiresUpdate = true;
            return this;
        }

        public Builder compartmentId(String compartmentId) {
            this.configureProtectedDatabase.compartmentId = compartmentId;
            this.requiresUpdate = true;
            return this;
        }

        /**
         * Does not set requiresUpdate, so a builder with only scheduled() and no parsed command
         * fails in build().
         */
        public Builder scheduled() {
            this.configureProtectedDatabase.scheduled = true;
            return this;
        }

        public Builder password(char[] password) {
            this.configureProtectedDatabase.password = password;
            this.requiresUpdate = true;
            return this;
        }

        @Override
        public ConfigureProtectedDatabase build() {
            // With a command, its values overwrite the policy, compartment, password and scheduled
            // settings, and an absent option resets them to null or false. Subnets are appended
            // instead. Realtime redo and an explicit password are never read from the command.
            ParsedCommand command = getParsedCommand();
            if (command != null) {
                checkOptions(command);
                this.configureProtectedDatabase.protectionPolicyId = command.getOptionValue(RCVOptions.Options.PROTECTION_POLICY_ID);
                List<String> subnets = command.getOptionValue(RCVOptions.Options.RECOVERY_SERVICE_SUBNETS);
                if (subnets != null) {
                    for (String id : subnets) {
                        configureProtectedDatabase.recoverySubnets.add(RecoveryServiceSubnetInput.builder()
                                .recoveryServiceSubnetId(id)
                                .build());
                    }
                }
                this.configureProtectedDatabase.compartmentId = command.getOptionValue(RCVOptions.Options.COMPARTMENT_ID);
                this.configureProtectedDatabase.updatePassword = command.isFlagSet(RCVOptions.Options.PASSWORD);
                this.configureProtectedDatabase.scheduled = command.isFlagSet(RCVOptions.Options.SCHEDULED);
            } else if (!requiresUpdate) {
                throw new IllegalArgumentException("Missing required options for ConfigureProtectedDatabase");
            }
            return configureProtectedDatabase;
        }

        @Override
        public Builder self() {
            return this;
        }


        /**
         * Returns as soon as any option has a non-null value. For example, {a=null, b="x"} passes,
         * while an empty map or all-null values throw the missing-option exception.
         */
        public static void checkOptions(ParsedCommand command) {
            Map<String, Object> options = command.getOptions();
            for (String option : options.keySet()) {
                if (options.get(option) != null) {
                    return;
                }
            }
            throw Result.missingOptionException(RcvMessages.format("WF_MISSING_PROVIDE_AT_LEAST_ONE"));
        }
    }

    /**
     * Private, so instances can only be obtained through Builder.
     */
    private ConfigureProtectedDatabase(Connection conn, ScriptRunnerContext context) {
        super(RCVCommand.SubCommand.CONFIGURE_DATABASE, conn, context);
    }

    /**
     * Determines the lock file name, if one is required.  If <code>updatePassword</code>
     * is true, a lock file is needed, so the name of the file is returned.  Otherwise
     * <code>null</code> is returned.
     *
     * @return Lock file name if needed, <code>null</code> otherwise.
     */
    @Override
    public String getLockFileName() {
        if (updatePassword) {
            // The file sits in this database's locks directory and is named after the FETCH_CONFIG
            // subcommand, not CONFIGURE_DATABASE, followed by ".lock".
            return String.join(File.separator, FleetAgentContext.get(getDbUniqueName())
                    .getLocksDirectory(), RCVCommand.SubCommand.FETCH_CONFIG + ".lock");
        } else {
            return null;
        }
    }

    /**
     * Returns how long to wait for the lock file before giving up.
     * No lock file is needed if <code>updatePassword</code> is false.
     *
     * @return Time to wait for lock file.
     */
    @Override
    public int getLockTimeout() {
        // 10 only when a password update takes the lock; 0 when getLockFileName() returns null.
        return updatePassword ? 10 : 0;
    }

    @Override
    public Void run() {
        WorkflowLogger logger = getLogger();
        logger.log(Level.INFO, "Log file: " + logger.getLogFile());
        Database database = getDatabase();
        String dbUniqueName = getDbUniqueName();
        ProtectedDatabaseCache cache = database.getFleetAgentContext().getProtectedDatabaseCache();
        String protectedDatabaseId = database.getOcid();
        // The step targets the cache's endpoint and the database's OCID; attributes are added to
        // it below, and it is sent once by step.run().
        UpdateProtectedDatabaseStep step = new UpdateProtectedDatabaseStep(cache.getEndpoint(),
                protectedDatabaseId, getLogger());
        /*
         * Generate or prompt for a new password, if required.
         */
        if (updatePassword) {
            // Scheduled runs always generate a fresh random password, even when one was supplied
            // through password(). Interactive runs prompt only when none was supplied.
            if (scheduled) {
                password = OnboardDatabaseStep.generateRandomPassword();
            } else if (password == null) {
                password = Utils.promptAndConfirmPassword("Enter a new password for VPC user:",
                        "Confirm new password for VPC user:");
            }
            step.password(password);
        }
        /*
         * Set any other attributes that were supplied.  Note that these are set regardless of
         * whether the password is updated or not, as there are other attributes that can be
         * updated independent of the password.
         */
        if (compartmentId != null) {
            step.compartmentId(compartmentId);
        }
        if (protectionPolicyId != null) {
            step.protectionPolicyId(protectionPolicyId);
        }
        if (!recoverySubnets.isEmpty()) {
            step.recoveryServiceSubnets(recoverySubnets);
        }
        if (realtimeRedo != null) {
            step.realtimeRedo(realtimeRedo);
        }
        // The remote update runs before any wallet change. If it throws, the wallet is left as it
        // was.
        step.run();
        /*
         * Only update the wallet if we changed the password, otherwise we don't have anything
         * to do.
         */
        if (updatePassword && password != null) {
            UpdateWalletStep updateWalletStep = new UpdateWalletStep(dbUniqueName, logger);
            updateWalletStep.updateVpcPasswordInWallet(
                    ConfigurationManager.getWalletEntriesFromRcvConf(dbUniqueName), password);
            // The ASM copy is refreshed only when asmWalletNeedsUpdate() reports that the wallet
            // root is in ASM and redo logs are shipped.
            if (updateWalletStep.asmWalletNeedsUpdate())
                updateWalletStep.updateASMWallet();
        }
        return null;
    }

    /**
     * No failure processing is required.
     */
    @Override
    public void handleFailure() {
        // There is nothing to do here.
    }
}
