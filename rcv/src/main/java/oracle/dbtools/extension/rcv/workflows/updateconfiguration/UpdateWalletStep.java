/*
 * Brings the VPC user's credential entries in the wallet into line with rcv.conf, then copies the
 * wallet to other hosts and, where needed, into ASM. run() takes update_wallet.lock and calls
 * updateWalletBasedOnRcvConf. That method builds the expected alias set from the wallet, the
 * current-state TNS aliases and any pending wallet-entries action, and adds or removes entries
 * only when this set differs from what the wallet holds. Adding entries reuses a VPC password
 * already stored in a wallet; if none exists, it generates a new one and sets it on the protected
 * database first. In the MIGRATE phase, an RMAN catalog connection action can reset RMAN's
 * credential_alias.
 */
package oracle.dbtools.extension.rcv.workflows.updateconfiguration;

import com.oracle.bmc.recovery.model.ProtectedDatabase;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermission;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.logging.Level;

import oracle.dbtools.extension.rcv.commands.RCVCommandBase;
import oracle.dbtools.extension.rcv.exceptions.FleetAgentException;
import oracle.dbtools.extension.rcv.exceptions.FleetAgentInternalException;
import oracle.dbtools.extension.rcv.models.DatabaseUser;
import oracle.dbtools.extension.rcv.models.WalletEntry;
import oracle.dbtools.extension.rcv.models.database.DatabaseConfig;
import oracle.dbtools.extension.rcv.models.database.DatabaseMetadataCache;
import oracle.dbtools.extension.rcv.models.database.FleetAgentContext;
import oracle.dbtools.extension.rcv.models.database.FullDatabaseConfig;
import oracle.dbtools.extension.rcv.models.database.ProtectedDatabaseCache;
import oracle.dbtools.extension.rcv.models.rcvconf.Action;
import oracle.dbtools.extension.rcv.models.rcvconf.CurrentState;
import oracle.dbtools.extension.rcv.models.rcvconf.Phase;
import oracle.dbtools.extension.rcv.models.rcvconf.RcvConf;
import oracle.dbtools.extension.rcv.models.systemcommands.ASMCommand;
import oracle.dbtools.extension.rcv.models.systemcommands.SystemCommand;
import oracle.dbtools.extension.rcv.oci.RecoveryClientManager;
import oracle.dbtools.extension.rcv.utils.ConfigurationManager;
import oracle.dbtools.extension.rcv.utils.NamedConnectionsManager;
import oracle.dbtools.extension.rcv.utils.SshHelper;
import oracle.dbtools.extension.rcv.utils.WalletManager;
import oracle.dbtools.extension.rcv.workflows.ConfigureRMAN;
import oracle.dbtools.extension.rcv.workflows.FileLocker;
import oracle.dbtools.extension.rcv.workflows.Result;
import oracle.dbtools.extension.rcv.workflows.ShowRMANConfig;
import oracle.dbtools.extension.rcv.workflows.Step;
import oracle.dbtools.extension.rcv.workflows.Workflow;
import oracle.dbtools.extension.rcv.workflows.WorkflowLogger;
import oracle.dbtools.extension.rcv.workflows.addprotecteddatabase.OnboardDatabaseStep;
import oracle.dbtools.extension.rcv.workflows.configureeprotecteddatabase.UpdateProtectedDatabaseStep;
import oracle.security.pki.OracleSecretStoreException;
import oracle.security.pki.OracleWallet;

public class UpdateWalletStep implements Step<Void> {
    private WorkflowLogger logger;
    private String dbUniqueName;
    private FleetAgentContext fleetAgentContext;
    private String walletLocation;
    private ProtectedDatabaseCache protectedDatabaseCache;
    private RcvConf rcvConf;

    /**
     * The context, protected-database cache, wallet location and rcv.conf are looked up once here
     * and reused by the methods below.
     */
    public UpdateWalletStep(String dbUniqueName, WorkflowLogger logger) {
        this.dbUniqueName = dbUniqueName;
        this.logger = logger;
        this.fleetAgentContext = FleetAgentContext.get(dbUniqueName);
        this.protectedDatabaseCache = fleetAgentContext.getProtectedDatabaseCache();
        this.walletLocation = protectedDatabaseCache.getWalletLocation();
        this.rcvConf = ConfigurationManager.getRcvConf(dbUniqueName);
    }

    /**
     * Locks the wallet for update and updates it based on the content of the rcv.conf.
     *
     * @throws FleetAgentException if the update fails
     */
    @Override
    public Void run() throws FleetAgentException {
        // The lock file lives in the database's locks directory; 10 is the wait passed to
        // FileLocker.
        FileLocker fl = new FileLocker(String.join(File.separator, fleetAgentContext.getLocksDirectory(), "update_wallet.lock"), 10);
        fl.execute(this::updateWalletBasedOnRcvConf);
        return null;
    }

    /**
     * Removes/adds entries from the wallet if necessary based on candidate changes in rcv.conf.
     *
     * @return always <code>null</code>
     */
    public Void updateWalletBasedOnRcvConf() {
        // Both sides are compared as sets, so alias order and duplicates do not matter. Because
        // the expected set starts from the wallet's own aliases, it can differ only by added TNS
        // or ADD aliases, or by REMOVE aliases.
        HashSet<String> expectedAliases = getExpectedAliases();
        List<String> currentAliases = WalletManager.getAliasesForUser(WalletManager.createWallet(walletLocation), protectedDatabaseCache.getVpcUserName());
        // For example, a wallet holding {A} with current-state TNS aliases [A, B] gives an
        // expected set of {A, B}. The sets differ, so the else branch adds B.
        if (expectedAliases.equals(new HashSet<>(currentAliases))) {
            logger.log(Level.FINE, "No need to update wallet.");
        } else {
            CurrentState currentState = rcvConf.getCurrentState();
            Optional<String[]> aliasesOptional = currentState.getTnsAliases();
            // addWalletEntries writes only aliases that are missing for the VPC user, so passing
            // aliases that already exist is harmless.
            aliasesOptional.ifPresent(tnsAliases -> addWalletEntries(List.of(tnsAliases)));
            Optional<Action<String>> actionOptional = rcvConf.getActions().getWalletEntriesAction();
            actionOptional.ifPresent(this::handleWalletUpdateAction);
        }
        // The MIGRATE check runs whether or not the wallet itself needed changes.
        if (rcvConf.getPhase().equals(Phase.MIGRATE)) {
            Optional<Action<String>> actionOptional = rcvConf.getActions().getRmanCatalogConnectionAction();
            actionOptional.ifPresent(this::handleRMANCatalogConnectionAction);
        }
        if (asmWalletNeedsUpdate()) {
            // A FleetAgentException from the ASM copy is logged rather than rethrown, so the
            // wallet update still completes.
            try {
                updateASMWallet();
            } catch (FleetAgentException e) {
                Workflow.logException(e, logger.getLogger());
            }
        }
        return null;
    }

    public void handleWalletUpdateAction(Action<String> action) {
        String opType = action.getOperationType();
        String[] payload = action.getPayload();
        // The operation type is compared case-insensitively; any type other than ADD or REMOVE is
        // ignored.
        if (opType.equalsIgnoreCase("ADD")) {
            addWalletEntries(List.of(payload));
        } else if (opType.equalsIgnoreCase("REMOVE")) {
            removeWalletEntries(List.of(payload));
        }
    }

    public void addWalletEntries(List<String> aliases) {
        List<String> missingAliases = getMissingAliases(aliases);
        String vpcUserName = protectedDatabaseCache.getVpcUserName();
        // Nothing happens unless at least one alias lacks a VPC-user entry.
        if (!missingAliases.isEmpty()) {
            char[] password = getVpcPassword(vpcUserName);
            // With no stored password anywhere, a new one is set on the protected database and
            // then written under every given alias, not just the missing ones, because existing
            // entries still hold the old password. For example, aliases [A, B] with A present
            // store the new password under both A and B.
            if (password == null) {
                password = OnboardDatabaseStep.generateRandomPassword();
                UpdateProtectedDatabaseStep step = new UpdateProtectedDatabaseStep(protectedDatabaseCache.getEndpoint(),
                        protectedDatabaseCache.getOcid(), logger);
                step.password(password);
                step.run();
                updateVpcPasswordInWallet(aliases, password);
            } else {
                // A stored password is reused, so only the missing aliases are written; for
                // example, aliases [A, B] with A present write just B.
                updateVpcPasswordInWallet(missingAliases, password);
            }
        }
    }

    public void removeWalletEntries(List<String> aliases) {
        ProtectedDatabaseCache protectedDatabaseCache = fleetAgentContext.getProtectedDatabaseCache();
        String walletLocation = protectedDatabaseCache.getWalletLocation();
        OracleWallet wallet = WalletManager.createWallet(walletLocation);
        // Deletes in order and stops at the first failure with FleetAgentInternalException;
        // aliases deleted before the failure stay deleted.
        for (String alias : aliases) {
            try {
                WalletManager.deleteCredential(wallet, alias);
            } catch (OracleSecretStoreException | IOException e) {
                String error = String.format("Failed to remove alias %s from wallet %s: %s",
                        alias, walletLocation, e.getMessage());
                logger.getLogger().log(Level.FINE, error, e);
                throw new FleetAgentInternalException(error, e);
            }
        }
    }

    public void updateVpcPasswordInWallet(List<String> aliases, char[] password) {
        OracleWallet wallet = WalletManager.createWallet(walletLocation);
        String vpcUserName = protectedDatabaseCache.getVpcUserName();
        DatabaseUser vpcUser = new DatabaseUser(vpcUserName, password);
        // Each alias gets its own entry for the VPC user with the given password.
        for (String alias : aliases)
            vpcUser.storePassword(wallet, alias);

        // Now that the wallet is updated, copy it to the other hosts over SSH.
        Optional<FullDatabaseConfig> dbConfigHolder = FullDatabaseConfig.getDatabaseConfig(dbUniqueName);
        // When a full database configuration exists, its SSH connections are used. Otherwise they
        // come from the metadata cache reached through the named connection, and if no such
        // connection exists, the wallet is not copied anywhere.
        if (dbConfigHolder.isPresent()) {
            FullDatabaseConfig dbConfig = dbConfigHolder.get();
            List<SshHelper> sshConnections = dbConfig.getSshConnections();
            for (SshHelper sshConnection : sshConnections) {
                // The wallet is copied to the same path on each remote host.
                sshConnection.copy(walletLocation, walletLocation);
            }
        } else {
            String connectionName = FleetAgentContext.get(dbUniqueName).getConnectionName();
            Optional<Connection> sysbackupConnOptional = NamedConnectionsManager.getConnection(connectionName);
            if (sysbackupConnOptional.isPresent()) {
                Connection sysbackupConn = sysbackupConnOptional.get();
                DatabaseMetadataCache dbMetadataCache = RCVCommandBase.getDatabase(sysbackupConn).getDatabaseMetadataCache();
                List<SshHelper> sshConnections = dbMetadataCache.getSshConnections();
                for (SshHelper sshConnection : sshConnections) {
                    sshConnection.copy(walletLocation, walletLocation);
                }
            }
        }
    }

    /**
     * Extracts aliases that are not present in the wallet.
     *
     * @param expectedAliases Aliases we expect to see in the wallet.
     * @return A list of aliases that are missing in the wallet.
     */
    private List<String> getMissingAliases(List<String> expectedAliases) {
        List<String> missingAliases = new ArrayList<>();
        OracleWallet wallet = WalletManager.createWallet(walletLocation);
        HashMap<String, WalletEntry> walletEntries = WalletManager.getWalletEntries(wallet);
        String vpcUserName = protectedDatabaseCache.getVpcUserName();
        for (String alias : expectedAliases) {
            boolean foundEntry = false;
            for (String id : walletEntries.keySet()) {
                String walletAlias = walletEntries.get(id).getCredentialAlias();
                String username = walletEntries.get(id).getUserName();
                // The alias is matched case-insensitively but the user name exactly. For example,
                // an entry with alias "db1_tp" for the VPC user satisfies an expected "DB1_TP".
                if (walletAlias.equalsIgnoreCase(alias) && username.equals(vpcUserName)) {
                    foundEntry = true;
                    break;
                }
            }
            if (!foundEntry)
                missingAliases.add(alias);
        }

        return missingAliases;
    }

    private char[] getVpcPassword(String vpcUserName) {
        char[] passwordCharArray = null;
        String walletLocation = fleetAgentContext.getProtectedDatabaseCache().getWalletLocation();
        OracleWallet wallet = WalletManager.createWallet(walletLocation);
        // Looks in the configured wallet first.
        passwordCharArray = WalletManager.getSecretForUser(wallet, vpcUserName);
        if (passwordCharArray == null) {
            String defaultWallet = RCVCommandBase.getWalletDirectory(dbUniqueName);
            // Falls back to the default wallet directory only when it is a different location.
            // Returns null when neither wallet holds a secret for the user.
            if (!walletLocation.equals(defaultWallet)) {
                OracleWallet alternateWallet = WalletManager.createWallet(defaultWallet);
                passwordCharArray = WalletManager.getSecretForUser(alternateWallet, vpcUserName);
            }
        }

        return passwordCharArray;
    }

    public void handleRMANCatalogConnectionAction(Action<String> action) {
        String[] payload = action.getPayload();
        // Only the first payload element is used, as the new credential alias.
        if (payload.length > 0) {
            Optional<Connection> connOptional = NamedConnectionsManager.getConnection(FleetAgentContext.getConnectionName(dbUniqueName));
            if (connOptional.isPresent()) {
                Map<String, String> rmanConfig = ShowRMANConfig.getRMANConfig(dbUniqueName);
                // RMAN is reconfigured only when the named connection exists, RMAN already has a
                // credential_alias, and that alias differs from the payload. A missing
                // credential_alias key leaves RMAN unchanged.
                if (rmanConfig.containsKey("credential_alias")) {
                    if (!rmanConfig.get("credential_alias").equals(payload[0])) {
                        ConfigureRMAN wf = new ConfigureRMAN.Builder(connOptional.get(), null, "credential_alias", payload[0]).build();
                        wf.setLogger(logger);
                        wf.run();
                    }
                }
            }
        }
    }

    private HashSet<String> getExpectedAliases() {
        // Starts from the aliases the wallet already holds for the VPC user, so current entries
        // are kept unless a REMOVE action names them.
        HashSet<String> aliases = new HashSet<>(WalletManager.getAliasesForUser(WalletManager.createWallet(walletLocation), protectedDatabaseCache.getVpcUserName()));
        CurrentState currentState = rcvConf.getCurrentState();
        Optional<Action<String>> walletEntriesAction = rcvConf.getActions().getWalletEntriesAction();
        Optional<String[]> currentStateTnsAliases = currentState.getTnsAliases();
        currentStateTnsAliases.ifPresent(strings -> aliases.addAll(List.of(strings)));
        if (walletEntriesAction.isPresent()) {
            Action<String> action = walletEntriesAction.get();
            String op = action.getOperationType();
            List<String> entriesToAddOrRemove = List.of(action.getPayload());
            // The action is applied after the current-state TNS aliases are added, so REMOVE wins
            // over them. For example, wallet {A, B}, TNS aliases [C] and REMOVE [B] give {A, C}.
            if (op.equalsIgnoreCase("ADD"))
                aliases.addAll(entriesToAddOrRemove);
            else if (op.equalsIgnoreCase("REMOVE"))
                entriesToAddOrRemove.forEach(aliases::remove);
        }
        return aliases;
    }

    /**
     * True only when a database connection exists, the wallet root is in ASM, and the Recovery
     * Service reports that redo logs are shipped for this protected database.
     */
    public boolean asmWalletNeedsUpdate() {
        Optional<Connection> conn = RCVCommandBase.getConnection(dbUniqueName);
        if (conn.isPresent()) {
            DatabaseMetadataCache databaseMetadataCache =
                    RCVCommandBase.getDatabase(conn.get()).getDatabaseMetadataCache();
            if (databaseMetadataCache.isWalletRootInASM()) {
                ProtectedDatabaseCache cache = fleetAgentContext.getProtectedDatabaseCache();
                RecoveryClientManager recoveryClientManager = new RecoveryClientManager(cache.getEndpoint(), logger.getLogger());
                ProtectedDatabase protectedDatabase = recoveryClientManager.getProtectedDatabase(cache.getOcid());
                return protectedDatabase.getIsRedoLogsShipped();
            }
        }
        return false;
    }

    public void updateASMWallet() {
        // Retrieve Oracle home
        String oh = DatabaseConfig.getOracleHome(dbUniqueName);
        // Retrieve the server SEPS location from the database metadata
        Optional<Connection> conn = RCVCommandBase.getConnection(dbUniqueName);
        DatabaseMetadataCache databaseMetadataCache =
                RCVCommandBase.getDatabase(conn.get()).getDatabaseMetadataCache();
        // The server SEPS location from the metadata cache is the ASM directory that receives
        // cwallet.sso.
        String serverSeps = databaseMetadataCache.getServerSeps();
        String ssoFile = walletLocation + File.separator + "cwallet.sso";
        Path cwalletPath = Paths.get(ssoFile);
        ASMCommand asmCommand = new ASMCommand(oh, logger.getLogger());
        // Create the server SEPS directory in ASM if it does not exist
        if (!asmCommand.fileExists(serverSeps)) {
            SystemCommand.ExecutionResult result = asmCommand.mkdir(serverSeps);
            // A non-zero exit code from asmcmd mkdir stops the method with a command execution
            // exception before any copy is attempted.
            if (result.getReturnCode() != 0) {
                String message = String.format(
                        "Failed to execute asmcmd mkdir %s: %s",
                        serverSeps, result.getOutput());
                throw Result.commandExecException(message);
            }
        }
        // Nothing is copied when the local cwallet.sso does not exist.
        if (Files.exists(cwalletPath)) {
            String asmWalletFile = serverSeps + File.separator + "cwallet.sso";
            // The existing ASM copy is removed before kscopy, and the result of rm is not checked.
            asmCommand.rm(asmWalletFile);
            SystemCommand.ExecutionResult kscopyResult = asmCommand.kscopy(ssoFile, serverSeps);
            if (kscopyResult.getReturnCode() != 0) {
                // Only a failure whose output contains ORA-27041 is retried, after temporarily
                // adding group read to the local file (0640).
                if (kscopyResult.getOutput().contains("ORA-27041")) {
                    try {
                        Set<PosixFilePermission> perms =
                                Set.of(PosixFilePermission.OWNER_READ,
                                        PosixFilePermission.OWNER_WRITE,
                                        PosixFilePermission.GROUP_READ);
                        Files.setPosixFilePermissions(cwalletPath, perms);
                    } catch (IOException e) {
                        // Retry the copy anyway
                    } finally {
                        // The retry runs even if changing permissions failed, and the finally
                        // block always restores owner-only read and write (0600).
                        kscopyResult = asmCommand.kscopy(ssoFile, serverSeps);
                        // Must catch exception as we must put back the permissions
                        Set<PosixFilePermission> perms =
                                Set.of(PosixFilePermission.OWNER_READ,
                                        PosixFilePermission.OWNER_WRITE);
                        try {
                            Files.setPosixFilePermissions(cwalletPath, perms);
                        } catch (IOException e) {
                            logger.log(Level.WARNING,
                                    "Failed to set permissions back to 600 on " + cwalletPath);
                        }
                    }
                }
                // This checks the first copy's result, or the retry's result if a retry ran; a
                // non-zero code throws with the asmcmd output.
                if (kscopyResult.getReturnCode() != 0) {
                    String message = String.format(
                            "Failed to execute asmcmd kscopy %s %s: %s",
                            ssoFile, serverSeps, kscopyResult.getOutput());
                    throw Result.commandExecException(message);
                }
            }
        }
    }
}
