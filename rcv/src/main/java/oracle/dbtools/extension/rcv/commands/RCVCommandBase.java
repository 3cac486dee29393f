/*
 * Registers the rcv command with the host shell and dispatches it. createType builds a grammar
 * tree of rcv, verb, noun and options from the enums. handleEvent takes the SubCommand from the
 * parsed noun, stops early when a session is needed but absent, and then either runs the matching
 * workflow under its lock or, for run checks, runs a check here or across the cluster. Workflow
 * and cloud SDK failures are printed as RCV-ERROR lines. Static helpers resolve per-database
 * folders from a setting read as a system property or an environment variable, and cache one
 * Database per connection.
 */
package oracle.dbtools.extension.rcv.commands;

import com.oracle.bmc.model.BmcException;

import java.io.File;
import java.sql.Connection;
import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;

import oracle.dbtools.extension.SQLCLService;
import oracle.dbtools.extension.rcv.check.Check;
import oracle.dbtools.extension.rcv.check.CheckId;
import oracle.dbtools.extension.rcv.check.CheckResult;
import oracle.dbtools.extension.rcv.check.ClusterWideCheck;
import oracle.dbtools.extension.rcv.check.health.FilePermissionsHealthCheck;
import oracle.dbtools.extension.rcv.check.onboarding.EncryptionWalletCheck;
import oracle.dbtools.extension.rcv.commands.RCVCommand.SubCommand;
import oracle.dbtools.extension.rcv.exceptions.FleetAgentException;
import oracle.dbtools.extension.rcv.logging.LogManager;
import oracle.dbtools.extension.rcv.models.database.Database;
import oracle.dbtools.extension.rcv.models.database.FleetAgentContext;
import oracle.dbtools.extension.rcv.models.database.ProtectedDatabaseCache;
import oracle.dbtools.extension.rcv.utils.DatabaseUtils;
import oracle.dbtools.extension.rcv.utils.NamedConnectionsManager;
import oracle.dbtools.extension.rcv.workflows.AddRecoveryServiceSubnet;
import oracle.dbtools.extension.rcv.workflows.AddSchedule;
import oracle.dbtools.extension.rcv.workflows.AddSysbackupUser;
import oracle.dbtools.extension.rcv.workflows.BackupDatabase;
import oracle.dbtools.extension.rcv.workflows.ConfigureAuthentication;
import oracle.dbtools.extension.rcv.workflows.ConfigureRMAN;
import oracle.dbtools.extension.rcv.workflows.ConfigureRMANEnv;
import oracle.dbtools.extension.rcv.workflows.FetchTask;
import oracle.dbtools.extension.rcv.workflows.Result;
import oracle.dbtools.extension.rcv.workflows.ShowProtectedDatabase;
import oracle.dbtools.extension.rcv.workflows.ShowRMANConfig;
import oracle.dbtools.extension.rcv.workflows.ShowRestoreRange;
import oracle.dbtools.extension.rcv.workflows.ShowSchedule;
import oracle.dbtools.extension.rcv.workflows.Workflow;
import oracle.dbtools.extension.rcv.workflows.WorkflowLogger;
import oracle.dbtools.extension.rcv.workflows.configureeprotecteddatabase.ConfigureProtectedDatabase;
import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.util.command.ParsedCommandListener;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Factory;
import oracle.dbtools.raptor.newscriptrunner.util.parser.ParsedCommand;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Type;
import oracle.dbtools.raptor.newscriptrunner.util.parser.TypeBuilder;

/**
 * The rcv extension and its command: rcv &lt;verb&gt; &lt;noun&gt; -options, each pair one
 * workflow. Also where the workflows find their folders: under the agent base folder (the setting
 * RCV_BASE, by default ~/.rcv), one folder per protected database.
 */
public class RCVCommandBase extends ParsedCommandListener implements SQLCLService {
    /**
     * Filled only by getDatabase. Weak keys let an entry go once its Connection object is no
     * longer reachable elsewhere, so a cached Database lives no longer than its connection.
     */
    private static final Map<Connection, Database> DATABASES = new WeakHashMap<>();

    public RCVCommandBase() {
    }

    // ---- the extension

    @Override
    public Class<? extends RCVCommandBase> getCommandListener() {
        return RCVCommandBase.class;
    }

    @Override
    public String getExtensionName() {
        // The name, description and version all come from the rcv message bundle, and
        // getDescription reuses the extension description.
        return RcvMessages.getString("EXTENSION_NAME");
    }

    @Override
    public String getExtensionDescription() {
        return RcvMessages.getString("EXTENSION_DESCRIPTION");
    }

    @Override
    public String getExtensionVersion() {
        return RcvMessages.getString("EXTENSION_VERSION");
    }

    @Override
    public String getDescription() {
        return RcvMessages.getString("EXTENSION_DESCRIPTION");
    }

    // ---- the command

    @Override
    protected Type createType() {
        // Building the tree from RCVVerbs and SubCommand means the parser accepts exactly the verb
        // and noun pairs listed in SubCommand.
        TypeBuilder rcv = Factory.type(RCVGrammar.Base.RCV).base();
        // Every verb gets a node, and the inner loop scans all subcommands for that verb's nouns;
        // CONFIGURE, for example, collects database, rman_env, authentication, rman and schedule.
        for (RCVVerbs verb : RCVVerbs.values()) {
            TypeBuilder verbType = Factory.type(verb).base();
            for (SubCommand sub : SubCommand.values()) {
                if (sub.getVerb() == verb) {
                    // The noun's type id is the SubCommand itself, which handleEvent casts back;
                    // toOption(true) marks an option as required.
                    TypeBuilder noun = Factory.type(sub);
                    sub.getRequiredOptions().forEach(o -> noun.add(o.toOption(true)));
                    sub.getOptionalOptions().forEach(o -> noun.add(o.toOption(false)));
                    verbType.add(noun.build());
                }
            }
            rcv.add(verbType.build());
        }
        return rcv.build();
    }

    @Override
    protected boolean handleEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd, ParsedCommand command) {
        // The cast relies on createType having given every noun node its SubCommand as id.
        SubCommand sub = (SubCommand) command.getType().getId();
        // configure authentication and add sysbackup_user run without a session; every other
        // subcommand needs one. Without a session, the command's first three tokens (rcv, verb and
        // noun) are echoed in the not-connected message.
        boolean needsConnection = sub != SubCommand.CONFIGURE_AUTHENTICATION && sub != SubCommand.ADD_SYSBACKUP_USER;
        if (needsConnection && conn == null) {
            ctx.writeln(RcvMessages.format("NOT_CONNECTED", command.getTokens().get(0).getValue()
                    + " " + command.getTokens().get(1).getValue() + " " + command.getTokens().get(2).getValue()));
            return true;
        }
        // Only FleetAgentException and BmcException become an RCV-ERROR line; other exceptions
        // propagate. When the method ends normally it returns true.
        try {
            run(sub, conn, ctx, command);
        } catch (FleetAgentException | BmcException e) {
            ctx.writeln("RCV-ERROR: " + e.getMessage());
        }
        return true;
    }

    private static void run(SubCommand sub, Connection conn, ScriptRunnerContext ctx, ParsedCommand command) {
        Workflow<?> workflow;
        switch (sub) {
        // run checks prints its own output and does not go through runWithLock.
        case RUN_CHECKS:
            runChecks(conn, ctx, command);
            return;
        case SHOW_DATABASE:
            workflow = new ShowProtectedDatabase.Builder(command, conn, ctx).build();
            break;
        case CONFIGURE_DATABASE:
            workflow = new ConfigureProtectedDatabase.Builder(command, conn, ctx).build();
            break;
        case FETCH_CONFIG:
            workflow = new FetchTask.Builder(command, conn, ctx).build();
            break;
        case CONFIGURE_RMAN_ENV:
            workflow = new ConfigureRMANEnv.Builder(command, conn, ctx).build();
            break;
        case ADD_SYSBACKUP_USER:
            workflow = new AddSysbackupUser.Builder(command, conn, ctx).build();
            break;
        case BACKUP_DATABASE:
            workflow = new BackupDatabase.Builder(command, conn, ctx).build();
            break;
        case CONFIGURE_AUTHENTICATION:
            workflow = new ConfigureAuthentication.Builder(command, conn, ctx).build();
            break;
        case SHOW_RESTORE_RANGE:
            workflow = new ShowRestoreRange.Builder(command, conn, ctx).build();
            break;
        case CONFIGURE_RMAN:
            workflow = new ConfigureRMAN.Builder(command, conn, ctx).build();
            break;
        // Both schedule subcommands build the same AddSchedule workflow from the parsed command.
        case ADD_SCHEDULE:
        case CONFIGURE_SCHEDULE:
            workflow = new AddSchedule.Builder(command, conn, ctx).build();
            break;
        case SHOW_RMAN:
            workflow = new ShowRMANConfig.Builder(command, conn, ctx).build();
            break;
        case SHOW_SCHEDULE:
            workflow = new ShowSchedule.Builder(command, conn, ctx).build();
            break;
        case ADD_RECOVERY_SERVICE_SUBNET:
            workflow = new AddRecoveryServiceSubnet.Builder(command, conn, ctx).build();
            break;
        default:
            // Every SubCommand has a case, so this is reached only for a value added to the enum
            // without one.
            throw Result.invalidOptionException("Unknown rcv command " + sub);
        }
        // Every case except run checks ends here.
        workflow.runWithLock();
    }

    /**
     * Runs one check: with -local on this node only, else here and on the database's other nodes.
     * Prints the check's name, then Status: and Details: lines (what a remote run is read for).
     */
    private static void runChecks(Connection conn, ScriptRunnerContext ctx, ParsedCommand command) {
        String name = command.getOptionValue(RCVOptions.Options.NAME);
        CheckId id;
        try {
            // Case is ignored, so file_permissions and FILE_PERMISSIONS both select
            // FILE_PERMISSIONS. A name that matches no CheckId becomes an invalid-option error.
            id = CheckId.valueOf(name.toUpperCase());
        } catch (IllegalArgumentException e) {
            throw Result.invalidOptionException("Unknown check " + name);
        }
        // CheckId has two values, so anything other than FILE_PERMISSIONS is the encryption wallet
        // check.
        Check check = id == CheckId.FILE_PERMISSIONS ? new FilePermissionsHealthCheck(conn) : new EncryptionWalletCheck(conn);
        // The cluster-wide path hands the connection and context to ClusterWideCheck and folds its
        // results into a single CheckResult through aggregateResults.
        CheckResult result = command.isFlagSet(RCVOptions.Options.LOCAL) ? check.run()
                : ClusterWideCheck.aggregateResults(new ClusterWideCheck(check).run(conn, ctx));
        ctx.writeln(check.getName());
        ctx.writeln("Status: " + result.getStatus());
        // A null message, as from a passing wallet check, prints as an empty Details line.
        ctx.writeln("Details: " + (result.getMessage() == null ? "" : result.getMessage()));
    }

    // ---- where the workflows keep their files

    private static String setting(String name, String fallback) {
        // The property name is the setting lower-cased with dots, so RCV_BASE becomes rcv.base. A
        // set property wins over the environment variable, and a blank value counts as unset at
        // both steps.
        String value = System.getProperty(name.toLowerCase().replace('_', '.'));
        if (value == null || value.isBlank()) {
            value = System.getenv(name);
        }
        return value == null || value.isBlank() ? fallback : value;
    }

    public static String getAgentBaseDirectory() {
        return setting("RCV_BASE", System.getProperty("user.home") + File.separator + ".rcv");
    }

    /** ORACLE_HOME of the environment, or null. */
    public static String getOracleHome() {
        return setting("ORACLE_HOME", null);
    }

    public static String getProtectedDatabaseMetadataDirectory(String dbUniqueName) {
        // The base is joined with the db_unique_name, as in ~/.rcv/DB1. The getters below add
        // scripts, logs, locks, network or wallet to it, as in ~/.rcv/DB1/logs.
        return String.join(File.separator, getAgentBaseDirectory(), dbUniqueName);
    }

    public static String getScriptsDirectory(String dbUniqueName) {
        return String.join(File.separator, getProtectedDatabaseMetadataDirectory(dbUniqueName), "scripts");
    }

    public static String getLogDirectory(String dbUniqueName) {
        return String.join(File.separator, getProtectedDatabaseMetadataDirectory(dbUniqueName), "logs");
    }

    public static String getLocksDirectory(String dbUniqueName) {
        return String.join(File.separator, getProtectedDatabaseMetadataDirectory(dbUniqueName), "locks");
    }

    public static String getNetworkDirectory(String dbUniqueName) {
        return String.join(File.separator, getProtectedDatabaseMetadataDirectory(dbUniqueName), "network");
    }

    public static String getWalletDirectory(String dbUniqueName) {
        return String.join(File.separator, getProtectedDatabaseMetadataDirectory(dbUniqueName), "wallet");
    }

    public static ProtectedDatabaseCache getProtectedDatabaseCache(String dbUniqueName) {
        // The cache is loaded anew on each call; no copy is kept here.
        return ProtectedDatabaseCache.load(dbUniqueName);
    }

    public static String getDbUniqueName(Connection conn) {
        // Goes through the cached Database, so it fails the same way as getDatabase when the name
        // cannot be read.
        return getDatabase(conn).getDbUniqueName();
    }

    /** The database of the connection, made once per connection. */
    public static synchronized Database getDatabase(Connection conn) {
        // Synchronized because WeakHashMap is not thread-safe. The db_unique_name is read first,
        // and if it is null the thrown error leaves the map unchanged, so the next call on that
        // connection tries again.
        return DATABASES.computeIfAbsent(conn, c -> {
            if (DatabaseUtils.getDbUniqueName(c) == null) {
                throw Result.precheckError("Cannot read the db_unique_name of the connected database");
            }
            return new Database(c);
        });
    }

    /** The saved sysbackup connection of the database, opened, if there is one. */
    public static Optional<Connection> getConnection(String dbUniqueName) {
        // Looks the connection up under the name that FleetAgentContext derives from dbUniqueName.
        return NamedConnectionsManager.getConnection(FleetAgentContext.getConnectionName(dbUniqueName));
    }

    /** The log of the rcv commands that belong to no database. */
    public static WorkflowLogger getLogger() {
        // The log file is looked up under rcv, with no database name.
        return LogManager.getLogger(LogManager.getLogFile("rcv", null));
    }
}
