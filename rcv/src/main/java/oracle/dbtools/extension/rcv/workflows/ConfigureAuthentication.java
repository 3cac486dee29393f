/*
 * Configures how the agent authenticates to OCI and records that choice in the global metadata.
 * The builder reads the method, config file and profile from a parsed command. It rejects a config
 * file or profile when the method is resource principal, and it loads the global metadata. run()
 * makes sure the metadata file's parent directory exists, then checks the credentials by building
 * the matching SDK provider. It then saves the authentication and, when a database connection is
 * present, copies API key files to every SSH node in that database's metadata cache. The copy step
 * reloads the metadata from disk, so it must come after the save.
 */
package oracle.dbtools.extension.rcv.workflows;

import com.oracle.bmc.auth.ConfigFileAuthenticationDetailsProvider;
import com.oracle.bmc.auth.ResourcePrincipalAuthenticationDetailsProvider;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.stream.Collectors;

import oracle.dbtools.extension.rcv.commands.RCVCommand;
import oracle.dbtools.extension.rcv.commands.RCVCommandBase;
import oracle.dbtools.extension.rcv.commands.RCVOptions;
import oracle.dbtools.extension.rcv.commands.RcvMessages;
import oracle.dbtools.extension.rcv.models.GlobalMetadata;
import oracle.dbtools.extension.rcv.models.OCIAuthentication;
import oracle.dbtools.extension.rcv.models.database.Database;
import oracle.dbtools.extension.rcv.oci.OCIUtils;
import oracle.dbtools.extension.rcv.utils.FilePermissions;
import oracle.dbtools.extension.rcv.utils.SshHelper;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.util.parser.ParsedCommand;

public class ConfigureAuthentication extends Workflow<OCIAuthentication> {

    /**
     * These fields are set only by Builder.build() when a parsed command is present. With the
     * command-less builder constructor they keep their defaults.
     */
    private OCIAuthentication.Method method;
    private String ociConfig;
    private String profileName;
    private GlobalMetadata globalMetadata;
    private OCIAuthentication auth;
    private Connection conn;

    private ConfigureAuthentication(Connection conn, ScriptRunnerContext ctx) {
        super(RCVCommand.SubCommand.CONFIGURE_AUTHENTICATION, conn, ctx);
        this.conn = conn;
    }

    public static class Builder extends Workflow.Builder<Builder> {

        private ConfigureAuthentication configureAuthentication;

        public Builder(ParsedCommand command, Connection conn, ScriptRunnerContext context) {
            super(command, conn, context);
            configureAuthentication = new ConfigureAuthentication(conn, context);
        }

        public Builder(Connection conn, ScriptRunnerContext context) {
            super(conn, context);
            configureAuthentication = new ConfigureAuthentication(conn, context);
        }

        /**
         * Runs before valueOf in build(). Option-conflict errors are reported first, and the
         * method is compared by its literal enum name.
         */
        private static void checkOptions(ParsedCommand command) {
            if (command.getOptionValue(RCVOptions.Options.METHOD).equals("RESOURCE_PRINCIPAL")) {
                if (command.getOptionValue(RCVOptions.Options.OCI_CONFIG) != null) {
                    throw Result.invalidOptionException(
                            RcvMessages.format("WF_INVALID_MUTUALLY_EXCLUSIVE", RCVOptions.Options.OCI_CONFIG.getName().toLowerCase(), RCVOptions.Options.METHOD.getName().toLowerCase())
                    );
                }

                if (command.getOptionValue(RCVOptions.Options.PROFILE_NAME) != null) {
                    throw Result.invalidOptionException(
                            RcvMessages.format("WF_INVALID_MUTUALLY_EXCLUSIVE", RCVOptions.Options.PROFILE_NAME.getName().toLowerCase(), RCVOptions.Options.METHOD.getName().toLowerCase())
                    );
                }
            }
        }

        @Override
        public ConfigureAuthentication build() {
            ParsedCommand command = getParsedCommand();
            if (command != null) {
                checkOptions(command);
                // valueOf accepts only an exact enum constant name, case included. For example,
                // "API_KEY" is accepted but "api_key" is rejected.
                OCIAuthentication.Method method = OCIAuthentication.Method.valueOf(command.getOptionValue(RCVOptions.Options.METHOD));
                String ociConfig = command.getOptionValue(RCVOptions.Options.OCI_CONFIG);
                String profileName = command.getOptionValue(RCVOptions.Options.PROFILE_NAME);
                configureAuthentication.method = method;
                configureAuthentication.ociConfig = ociConfig;
                configureAuthentication.profileName = profileName;
                configureAuthentication.globalMetadata = GlobalMetadata.load();
                // This object is used for validation. updateMetadata later stores a new
                // OCIAuthentication built from the same three values.
                configureAuthentication.auth = new OCIAuthentication(method, ociConfig, profileName);
            }
            // Returns the instance created in the builder's constructor. If there is no command,
            // no fields are filled in.
            return configureAuthentication;
        }

        @Override
        public ConfigureAuthentication.Builder self() {
            return this;
        }
    }

    @Override
    public String getLockFileName() {
        // The path depends only on the agent base directory and the subcommand name, giving
        // <base>/lock/<subcommand>.lock. The lock is therefore not tied to any one database.
        return String.join(File.separator, RCVCommandBase.getAgentBaseDirectory(), "lock", RCVCommand.SubCommand.CONFIGURE_AUTHENTICATION + ".lock");
    }

    @Override
    public OCIAuthentication run() {
        WorkflowLogger logger = getLogger();

        logger.info("Log file: " + logger.getLogFile());

        // Must run before updateMetadata, because globalMetadata.save() writes into this
        // directory.
        createMetadataDirectory();

        validateAuthentication();

        updateMetadata();

        return auth;
    }

    public void createMetadataDirectory() {
        WorkflowLogger logger = getLogger();

        logger.log(Level.FINE, "Setting up environment");

        // If the metadata file path has a parent directory, make sure it exists
        Path metadataFilePath = Paths.get(GlobalMetadata.getMetadataFile());
        // getParent() returns null when the metadata path is a bare file name. In that case there
        // is nothing to create.
        Path parentDir = metadataFilePath.getParent();
        if (parentDir != null && !Files.exists(parentDir)) {
            try {
                // Use Files.createDirectories() as it will create any missing parent directories as well.
                Files.createDirectories(parentDir);
            } catch (IOException e) {
                logException(e);
                throw Result.directoryCreationError(parentDir.toAbsolutePath().toString(), e);
            }
        }
    }


    public void validateAuthentication() {
        WorkflowLogger logger = getLogger();
        logger.log(Level.FINE, "Validating authentication");

        if (method.equals(OCIAuthentication.Method.API_KEY)) {
            // Load the config profile, then check permissions
            try {
                // The provider is thrown away. It is built only so that an unreadable config file
                // or a missing profile fails here, before anything is saved.
                new ConfigFileAuthenticationDetailsProvider(auth.getConfigFile(), auth.getProfileName());

                // The config file and the key file are each checked separately and tightened to
                // mode 600 only if needed. An error from set600 is wrapped by the same catch as a
                // parsing error.
                if (!FilePermissions.is600(auth.getConfigFile())) {
                    logger.log(Level.FINE, auth.getConfigFile() + ": setting permissions to 600.");
                    FilePermissions.set600(auth.getConfigFile());
                }

                if (!FilePermissions.is600(auth.getKeyFile())) {
                    logger.log(Level.FINE, auth.getKeyFile() + ": setting permissions to 600.");
                    FilePermissions.set600(auth.getKeyFile());
                }
            } catch (Exception e) {
                throw Result.uawValidateAuthenticationError(e);
            }
        } else if (method.equals(OCIAuthentication.Method.RESOURCE_PRINCIPAL)) {
            try {
                // Builds a resource principal provider from the RPT endpoint that OCIUtils
                // reports. This tests that the environment can supply resource principal
                // credentials. The provider itself is not kept.
                String ociResourcePrincipalRptEndpoint = OCIUtils.getResourcePrincipalRptEndpoint();
                ResourcePrincipalAuthenticationDetailsProvider.builder()
                        .build_1_1(ociResourcePrincipalRptEndpoint, null);
            } catch (Exception e) {
                throw Result.uawValidateAuthenticationError(e);
            }
        }
    }

    private void updateMetadata() {
        WorkflowLogger logger = getLogger();
        ScriptRunnerContext ctx = getContext();

        logger.log(Level.FINE, "Updating metadata");

        globalMetadata.setAuthentication(new OCIAuthentication(method, ociConfig, profileName));

        // Save the metadata
        globalMetadata.save();
        // Without a connection, the authentication is saved only locally and no remote nodes are
        // touched.
        if (conn != null) {
            Database db = RCVCommandBase.getDatabase(conn);

            List<SshHelper> sshConnections = db.getDatabaseMetadataCache().getSshConnections();

            // Copy authentication files to remote nodes
            copyAuthenticationFilesToRemoteNodes(sshConnections);
        }
    }

    /**
     * Reads the authentication back from the saved global metadata rather than from a workflow
     * instance, so it can be called on its own for a single node. Only API_KEY copies files; any
     * other method copies nothing.
     */
    public static void copyAuthenticationFilesToRemoteNode(SshHelper sshConnection){
        GlobalMetadata globalMetadata = GlobalMetadata.load();
        OCIAuthentication auth = globalMetadata.getAuthentication();

        if (auth.getMethod().equals(OCIAuthentication.Method.API_KEY)) {
            List<String> filePaths = new ArrayList<>();
            String userHome = System.getProperty("user.home");
            filePaths.add(auth.getConfigFile());

            try {
                // The PEM key path comes from the config profile. If reading the profile throws an
                // IOException, it is ignored and only the config file is copied.
                ConfigFileAuthenticationDetailsProvider provider = new ConfigFileAuthenticationDetailsProvider(auth.getConfigFile(), auth.getProfileName());
                String pemFile = provider.getPemFilePath();
                if (pemFile != null) {
                    filePaths.add(pemFile);
                }
            } catch (IOException ignored) {}

            filePaths =
                    filePaths.stream()
                            .map(path -> {
                                // String.replace substitutes every '~' in the path. With
                                // user.home=/home/u, "~/.oci/config" becomes
                                // "/home/u/.oci/config".
                                if (path.startsWith("~")) {
                                    return path.replace("~", userHome);
                                }
                                return path;
                            }).collect(Collectors.toList());

            for (String f : filePaths) {
                // Each file is copied to the same absolute path on the remote node as it has
                // locally.
                sshConnection.copy(f, f, true);
            }
        }
    }

    private static void copyAuthenticationFilesToRemoteNodes(List<SshHelper> sshConnections) {
        // Nodes are handled one after another, and each call reloads the global metadata.
        for (SshHelper sshConnection : sshConnections) {
            copyAuthenticationFilesToRemoteNode(sshConnection);
        }
    }
}
