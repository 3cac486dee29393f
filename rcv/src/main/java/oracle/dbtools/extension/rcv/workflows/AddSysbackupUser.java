/*
 * Creates a database user for backups and stores a named connection for it. The user is created by
 * running a generated script through the local sqlplus as sysdba. The Builder fills the three
 * target fields, either from a given config or from parsed command options. run() resolves any
 * missing values from the connection, the stored database config, the environment or oratab, then
 * calls createSysbackupUser. That method either reuses an existing named connection, or runs the
 * script, checks its output for errors, and saves the connection using the string from
 * getConnectString.
 */
package oracle.dbtools.extension.rcv.workflows;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import oracle.dbtools.core.collections.ConfigurationProperties;
import oracle.dbtools.core.connections.storage.ConnectionDefinition;
import oracle.dbtools.core.secrets.TextSecret;
import oracle.dbtools.extension.rcv.commands.RCVCommand;
import oracle.dbtools.extension.rcv.commands.RCVCommandBase;
import oracle.dbtools.extension.rcv.commands.RCVOptions;
import oracle.dbtools.extension.rcv.models.DatabaseUser;
import oracle.dbtools.extension.rcv.models.RCVContext;
import oracle.dbtools.extension.rcv.models.SCAN;
import oracle.dbtools.extension.rcv.models.SCANListener;
import oracle.dbtools.extension.rcv.models.database.DatabaseConfig;
import oracle.dbtools.extension.rcv.models.database.FleetAgentContext;
import oracle.dbtools.extension.rcv.models.database.FullDatabaseConfig;
import oracle.dbtools.extension.rcv.models.database.Oratab;
import oracle.dbtools.extension.rcv.models.database.SimpleDatabaseConfig;
import oracle.dbtools.extension.rcv.models.ora.Node;
import oracle.dbtools.extension.rcv.models.ora.OraConfig;
import oracle.dbtools.extension.rcv.models.systemcommands.SystemCommand;
import oracle.dbtools.extension.rcv.utils.DatabaseUtils;
import oracle.dbtools.extension.rcv.utils.NamedConnectionsManager;
import oracle.dbtools.extension.rcv.utils.ScriptFactory;
import oracle.dbtools.extension.rcv.utils.TnsnamesHelper;
import oracle.dbtools.extension.rcv.utils.Utils;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.util.parser.ParsedCommand;

public class AddSysbackupUser extends Workflow<DatabaseUser> {
    private static final String SYSBACKUP_USER = "rcv_sysbackup";

    /**
     * Connection passed in when the workflow is built; run() only uses it to read the
     * db_unique_name when none was supplied.
     */
    private Connection conn;
    /**
     * These three fields are set only by the Builder, through dbConfig() or build(); run() may
     * fill in dbUniqueName and oracleSid as it resolves them.
     */
    private String dbUniqueName;
    private String oracleSid;
    private String oracleHome;

    private AddSysbackupUser(Connection conn, ScriptRunnerContext ctx) {
        super(RCVCommand.SubCommand.ADD_SYSBACKUP_USER, conn, ctx);
        this.conn = conn;
    }

    @Override
    public DatabaseUser run() {
        WorkflowLogger logger = getLogger();

        DatabaseUser sysbackupUser = null;

        logger.log(Level.INFO, "Log file: " + logger.getLogFile());

        // When all three values are already known, no lookup is done and the connection is not
        // consulted.
        if (this.dbUniqueName != null && this.oracleSid != null && this.oracleHome != null) {
            sysbackupUser = 
                createSysbackupUser(new SimpleDatabaseConfig(this.dbUniqueName, 
                                                             this.oracleSid, 
                                                             this.oracleHome), 
                                    logger.getLogger());
        } else {
            // Without a connection the db_unique_name must come from the options; otherwise it is
            // read from the connected database. After this block dbUniqueName is never null, which
            // the message built at the end of run() relies on.
            if (conn == null) {
                if (this.dbUniqueName == null) {
                    String error = "Please either specify a db_unique_name or connect to the database " +
                                   "you want to create the sysbackup for.";
                    throw Result.invalidOptionException(error);
                }
            } else {
                if (this.dbUniqueName == null) {
                    // No db_unique_name was given, so read it from the connected database
                    this.dbUniqueName = DatabaseUtils.getDbUniqueName(conn);
                    if (this.dbUniqueName == null) {
                        String error = String.format("Failed to get the db_unique_name. Please specify it using the option -%s <name>",
                                                     RCVOptions.Options.DB_UNIQUE_NAME);
                        throw Result.missingOptionException(error);
                    }
                }
            }

            // A stored full config for the database takes priority; the SID and home lookups below
            // run only when none is found.
            Optional<FullDatabaseConfig> dbConfigOptional = FullDatabaseConfig.getDatabaseConfig(this.dbUniqueName);

            if (dbConfigOptional.isPresent()) {
                sysbackupUser = createSysbackupUser(dbConfigOptional.get(), logger.getLogger());
            } else {
                if (this.oracleSid == null) {
                    this.oracleSid = System.getenv("ORACLE_SID");
                    if (this.oracleSid == null) {
                        String error = String.format("Failed to find ORACLE_SID. Please specify it by using " +
                                                     "the -%s option", RCVOptions.Options.ORACLE_SID);
                        throw Result.missingOptionException(error);
                    }
                }

                // The SID comes from the option or from the ORACLE_SID environment variable;
                // oratab is then searched for the home matching the name and SID.
                Optional<String> oracleHomeOptional = Oratab.getOracleHome(this.dbUniqueName, this.oracleSid);
                if (oracleHomeOptional.isPresent()) {
                    sysbackupUser = 
                        createSysbackupUser(new SimpleDatabaseConfig(this.dbUniqueName, 
                                                                     this.oracleSid, 
                                                                     oracleHomeOptional.get()), 
                                            logger.getLogger());
                } else {
                    // Last fallback for the home, used only when oratab has no match.
                    String oracleHome = RCVCommandBase.getOracleHome();
                    if (oracleHome == null) {
                        String error = String.format("Failed to find ORACLE_HOME. Please provide it using " + 
                                                     "the -%s option.", RCVOptions.Options.ORACLE_HOME);
                        throw Result.missingOptionException(error);
                    }
    
                    sysbackupUser = 
                        createSysbackupUser(new SimpleDatabaseConfig(this.dbUniqueName, 
                                                                     this.oracleSid, 
                                                                     RCVCommandBase.getOracleHome()), 
                                            logger.getLogger());
                }
            }
        }

        String msg = String.format("You can login to the database as the sysbackup user by running " + 
                "\"sql -name %s\".",
                FleetAgentContext.get(this.dbUniqueName.toLowerCase()).getConnectionName());
        logger.info(msg);

        return sysbackupUser;
    }

    /**
     * Returns the user name and password. A null logger is replaced by the command-wide logger, so
     * callers outside a workflow may pass null.
     */
    public static DatabaseUser createSysbackupUser(DatabaseConfig databaseConfig, Logger logger) {
        if (logger == null) {
            logger = RCVCommandBase.getLogger().getLogger();
        }

        String dbUniqueName = databaseConfig.getDbUniqueName().toLowerCase();

        // The 15-character password is kept as a char array for the returned DatabaseUser, and as
        // a String for the sqlplus input and the log masking.
        char[] passwordCharArr = Utils.generateRandomPassword(15);
        String sysbackupPassword = new String(passwordCharArr);

        String scriptsDirectory = String.join(File.separator, RCVCommandBase.getAgentBaseDirectory(), "scripts");
        String script = ScriptFactory.generateCreateSysbackupScript(scriptsDirectory);
        String connectionName = FleetAgentContext.getConnectionName(dbUniqueName);

        // When a named connection already exists, its stored user name and password are reused and
        // no script is run. This happens only when at most one definition matches the name. With
        // duplicates, every matching definition is removed, one delete per match, and a single one
        // is saved again with the same credentials.
        if (NamedConnectionsManager.connectionExists(connectionName)) {
            Optional<ConnectionDefinition> definitionOptional = NamedConnectionsManager.getConnectionDefinition(connectionName);
            if (definitionOptional.isPresent()) {
                logger.log(Level.FINE, "Named connection for sysbackup user already exists");

                ConnectionDefinition definition = definitionOptional.get();
                List<ConnectionDefinition> allMatchingDefinitions = 
                    NamedConnectionsManager.getConnectionDefinitions(connectionName);

                ConfigurationProperties properties = definition.getDbtoolsProperties();
                String username = properties.getProperty("userName");
                String connectString = properties.getProperty("connectionString");
                TextSecret textSecret = definition.getWallet().getPassword();

                if (allMatchingDefinitions.size() <= 1) {
                    logger.log(Level.FINE, "Skipped creating named connection for sysbackup user.");
                    // The wallet password is mapped into the returned user without creating a new
                    // password.
                    return new DatabaseUser(username, textSecret.map(text -> text));
                }

                for (int i = 0 ; i < allMatchingDefinitions.size(); i++) {
                    NamedConnectionsManager.deleteConnection(connectionName);
                }

                textSecret.set(secret -> NamedConnectionsManager.saveConnection(connectionName, 
                                                                                connectString, 
                                                                                username, 
                                                                                secret, 
                                                                                "sysbackup"));
            }
        }

        // sqlplus runs with ORACLE_HOME and ORACLE_SID taken from the config, so "/ as sysdba"
        // logs in to the instance named by that SID.
        SystemCommand sqlplusCommand = new SystemCommand().logger(logger)
                                                          .setEnvironmentVariable("ORACLE_HOME", 
                                                                                  databaseConfig.getOracleHome())
                                                          .setEnvironmentVariable("ORACLE_SID", 
                                                                                  databaseConfig.getOracleSid());
        String sqlplus = String.join(File.separator, databaseConfig.getOracleHome(), "bin", "sqlplus");

        // The db_unique_name, the user name and the password are passed as three newline-separated
        // input lines, in that order, rather than as arguments; only the script path appears on
        // the command line.
        SystemCommand.ExecutionResult execResult = sqlplusCommand.run(List.of(sqlplus, "-L", "/", "as", "sysdba", 
                                                                              "@" + script),
                                                                      dbUniqueName + "\n" + SYSBACKUP_USER + "\n" + 
                                                                      sysbackupPassword);

        // A zero exit code alone does not mean success: the output is also scanned for errors
        // below.
        if (execResult.getReturnCode() == 0) {
            String[] lines = execResult.getOutput().split("\n");

            for (String line : lines) {
                // Each output line is logged with the password replaced by "***", so the secret is
                // not written to the log file.
                String maskedLine = line.contains(sysbackupPassword) ? 
                                        line.replace(sysbackupPassword, "***") :
                                        line;
                logger.log(Level.FINE, maskedLine);
            }

            // Any line containing "ORA-" or "ERROR" counts as a failure. ORA-20001 is reported as
            // an invalid db_unique_name option; any other error becomes a generic create-user
            // error.
            List<String> errors = 
                Arrays.stream(lines)
                      .filter(s -> s.contains("ORA-") || s.contains("ERROR"))
                      .collect(Collectors.toList());

            if (!errors.isEmpty()) {
                List<String> invalidDbUniqueName =
                    errors.stream()
                          .filter(s -> s.contains("ORA-20001"))
                          .collect(Collectors.toList());

                if (!invalidDbUniqueName.isEmpty()) {
                    String error = String.format("An invalid db_unique_name of %s was specified.", dbUniqueName);
                    throw Result.invalidOptionException(error);
                }

                throw Result.createSysbackupUserError(dbUniqueName);
            }

            // The name saved with the connection depends on whether the database is multitenant,
            // for example "c##rcv_sysbackup" instead of "rcv_sysbackup".
            String sysbackupUserName = getUserName(databaseConfig);
            NamedConnectionsManager.saveConnection(connectionName,
                                                   getConnectString(databaseConfig),
                                                   sysbackupUserName,
                                                   sysbackupPassword,
                                                   "sysbackup");

            return new DatabaseUser(sysbackupUserName, passwordCharArr);
        } else {
            // With a non-zero exit code, the output (if any) is logged with the same masking, and
            // control falls through to the final throw.
            if (execResult.getOutput() != null) {
                List<String> lines = Arrays.stream(execResult.getOutput().split("\n"))
                                           .map(s -> s.contains(sysbackupPassword) ? 
                                                     s.replace(sysbackupPassword, "***") : s)
                                           .collect(Collectors.toList());
                for (String line : lines) {
                    logger.log(Level.FINE, line);
                }
            }
        }

        // Reached only when sqlplus returned a non-zero code, because the success path either
        // returns or throws.
        throw Result.createSysbackupUserError(dbUniqueName);
    }

    /**
     * Asks DatabaseUtils, using the config's home and SID, whether the database is multitenant; if
     * so, the c## prefix is added.
     */
    private static String getUserName(DatabaseConfig databaseConfig) {
        boolean isMultitenant = DatabaseUtils.isMultitenant(databaseConfig.getOracleHome(), 
                                                            databaseConfig.getOracleSid());

        if (isMultitenant) {
            return "c##" + SYSBACKUP_USER;
        } else {
            return SYSBACKUP_USER;
        }
    }

    public static String getConnectString(DatabaseConfig databaseConfig) {
        String oracleHome = databaseConfig.getOracleHome();
        String dbUniqueName = databaseConfig.getDbUniqueName();
        int port = 1521;
        String host = null;

        Optional<SCAN> scanOptional = SCAN.getInstance(oracleHome);

        if (scanOptional.isPresent()) {
            SCAN scan = scanOptional.get();
            int networkNum = scan.getNetworkNum();

            Optional<SCANListener> listenerOptional = SCANListener.getListenerWithNetworkNum(oracleHome, networkNum);

            // With a SCAN present, the host is always the SCAN name, even when no listener matches
            // its network number; the port then stays 1521.
            host = scan.getName();
            if (listenerOptional.isPresent()) {
                SCANListener listener = listenerOptional.get();
                SCANListener.Endpoint[] endpoints = listener.getEndpoints();

                // With one endpoint, its port is used. With several, 1521 is kept if any endpoint
                // listens on it, otherwise the first endpoint's port is used. For example, ports
                // 1522 and 1521 give 1521, while ports 1522 and 1523 give 1522.
                if (endpoints.length == 1) {
                    port = endpoints[0].getPort();
                } else if (endpoints.length > 1) {
                    boolean useDefaultPort = false;

                    for (SCANListener.Endpoint endpoint : endpoints) {
                        if (endpoint.getPort() == 1521) {
                            useDefaultPort = true;
                            break;
                        }
                    }

                    if (!useDefaultPort) {
                        port = endpoints[0].getPort();
                    }
                }
            }

        } else {
            // Without SCAN, listener.ora in the database's default TNS admin directory is read; if
            // the file does not exist, host stays null.
            String listenerOraFile = String.join(File.separator,
                                                 TnsnamesHelper.getDefaultTnsAdmin(dbUniqueName),
                                                 "listener.ora");

            if (Files.exists(Paths.get(listenerOraFile))) {
                OraConfig listenerOra = OraConfig.load(listenerOraFile);
                // In each listener entry, the first ADDRESS with a TCP protocol and both HOST and
                // PORT sets the values. The break leaves only the address loop, so a later entry
                // with such an address replaces earlier values. The port text is trimmed before
                // parsing.
                for (Node<String> entry : listenerOra.getEntries()) {
                    List<Node<String>> addressEntries = entry.getAllNodes("ADDRESS");

                    if (!addressEntries.isEmpty()) {
                        for (Node<String> addressEntry : addressEntries) {
                            Node<String> protocolEntry = addressEntry.getNode("PROTOCOL");
                            if (protocolEntry != null && 
                                    listenerOra.getParameterValue(protocolEntry).equalsIgnoreCase("TCP")) {

                                Node<String> hostEntry = addressEntry.getNode("HOST");
                                Node<String> portEntry = addressEntry.getNode("PORT");
                                
                                if (hostEntry != null && portEntry != null) {
                                    host = listenerOra.getParameterValue(hostEntry);
                                    port = Integer.parseInt(listenerOra.getParameterValue(portEntry).strip());
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }

        // Fallback when neither SCAN nor listener.ora gave a host.
        if (host == null) {
            host = RCVContext.getLocalHost(true);
        }

        return "jdbc:oracle:thin:@" + host + ":" + port + ":" + databaseConfig.getOracleSid();
    }

    public static class Builder extends Workflow.Builder<Builder> {

        private AddSysbackupUser addSysbackupUser;

        public Builder(ParsedCommand command, Connection conn, ScriptRunnerContext context) {
            super(command, conn, context);
            this.addSysbackupUser = new AddSysbackupUser(conn, context);
        }
    
        public Builder(Connection conn, ScriptRunnerContext context) {
            super(conn, context);
            this.addSysbackupUser = new AddSysbackupUser(conn, context);
        }

        /**
         * Copies the name, home and SID from a config; when all three are non-null, run() skips
         * every lookup.
         */
        public Builder dbConfig(DatabaseConfig config) {
            this.addSysbackupUser.dbUniqueName = config.getDbUniqueName();
            this.addSysbackupUser.oracleHome = config.getOracleHome();
            this.addSysbackupUser.oracleSid = config.getOracleSid();

            return this;
        }

        @Override
        public AddSysbackupUser build() {
            ParsedCommand command = getParsedCommand();

            // With a parsed command, all three fields are overwritten by the option values,
            // including nulls. Options therefore replace anything set through dbConfig().
            if (command != null) {
                this.addSysbackupUser.dbUniqueName = 
                    command.getOptionValue(RCVOptions.Options.DB_UNIQUE_NAME);

                this.addSysbackupUser.oracleSid = 
                    command.getOptionValue(RCVOptions.Options.ORACLE_SID);

                this.addSysbackupUser.oracleHome = 
                    command.getOptionValue(RCVOptions.Options.ORACLE_HOME);
            }

            return addSysbackupUser;
        }

        @Override
        public Builder self() {
            return this;
        }
    }
}
