/*
 * Looks up the fleet agent context for the database unique name and makes sure the database folder
 * exists. It then fetches the configuration files from the endpoint stored in the protected
 * database cache, and writes each one under its returned name into the context's TNS admin folder.
 * Only sqlnet.ora is changed, by appending a WALLET_LOCATION line that points at the cache's
 * wallet folder; the other files are written as fetched.
 */
package oracle.dbtools.extension.rcv.workflows.updateconfiguration;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.logging.Level;

import oracle.dbtools.extension.rcv.models.database.FleetAgentContext;
import oracle.dbtools.extension.rcv.models.database.ProtectedDatabaseCache;
import oracle.dbtools.extension.rcv.oci.RecoveryClientManager;
import oracle.dbtools.extension.rcv.workflows.Result;
import oracle.dbtools.extension.rcv.workflows.Step;
import oracle.dbtools.extension.rcv.workflows.WorkflowLogger;

/**
 * Fetches the protected database's configuration from the recovery service and writes
 * tnsnames.ora, sqlnet.ora (pointed at the local wallet) and rcv.conf.txt into its network folder.
 */
public class UpdateConfigurationStep implements Step<Void> {
    private final String dbUniqueName;
    private final String ocid;
    private final WorkflowLogger logger;

    public UpdateConfigurationStep(String dbUniqueName, String ocid, WorkflowLogger logger) {
        this.dbUniqueName = dbUniqueName;
        this.ocid = ocid;
        this.logger = logger;
    }

    @Override
    public Void run() {
        FleetAgentContext context = FleetAgentContext.get(dbUniqueName);
        ProtectedDatabaseCache cache = context.getProtectedDatabaseCache();
        // Called before the fetch and before any file is written.
        FleetAgentContext.createDatabaseDirectory(dbUniqueName);
        logger.log(Level.FINE, "Fetching the configuration of " + ocid);
        Map<String, String> files = new RecoveryClientManager(cache.getEndpoint(), logger.getLogger())
                .fetchProtectedDatabaseConfiguration(ocid);
        for (Map.Entry<String, String> file : files.entrySet()) {
            String text = file.getValue();
            if (file.getKey().equals("sqlnet.ora")) {
                // Appended with no leading newline, so the line stands on its own only if the
                // fetched text ends with one.
                text += "WALLET_LOCATION=(SOURCE=(METHOD=FILE)(METHOD_DATA=(DIRECTORY=" + cache.getWalletLocation() + ")))\n";
            }
            Path path = Paths.get(context.getTnsAdmin(), file.getKey());
            try {
                // writeString replaces an existing file of the same name, so a new fetch
                // overwrites the previous files; each map key is used as a plain file name in that
                // folder.
                Files.writeString(path, text);
            } catch (IOException e) {
                // The first failed write stops the loop; files written before it stay in place.
                throw Result.commandExecException("Failed to write " + path + ": " + e.getMessage());
            }
            logger.log(Level.FINE, "Wrote " + path);
        }
        return null;
    }
}
