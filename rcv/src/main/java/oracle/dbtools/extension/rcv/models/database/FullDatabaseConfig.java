/*
 * Runs srvctl config database -d <name> under RCVCommandBase's Oracle home and reads the Oracle
 * home, instance list and node list from its 'key: value' lines. The instance and node lists are
 * paired by position to find the SID of the instance on this host, and the node list also yields
 * SSH helpers for the other nodes. Output without an Oracle home line counts as no configuration.
 */
package oracle.dbtools.extension.rcv.models.database;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import oracle.dbtools.extension.rcv.commands.RCVCommandBase;
import oracle.dbtools.extension.rcv.models.RCVContext;
import oracle.dbtools.extension.rcv.models.systemcommands.SystemCommand;
import oracle.dbtools.extension.rcv.utils.DatabaseUtils;
import oracle.dbtools.extension.rcv.utils.SshHelper;

/**
 * A database registered with the clusterware, as `srvctl config database -d <name>` shows it.
 */
public class FullDatabaseConfig implements DatabaseConfig {
    private final String dbUniqueName;
    private String oracleHome;
    private List<String> instances = new ArrayList<>();
    private List<String> nodes = new ArrayList<>();

    private FullDatabaseConfig(String dbUniqueName) {
        this.dbUniqueName = dbUniqueName;
    }

    /** The configuration, or empty when there is no srvctl or it does not know the database. */
    public static Optional<FullDatabaseConfig> getDatabaseConfig(String dbUniqueName) {
        // Without a unique name srvctl is not run.
        if (dbUniqueName == null) {
            return Optional.empty();
        }
        Optional<SystemCommand.ExecutionResult> result = DatabaseUtils.srvctl(RCVCommandBase.getOracleHome(),
                "config", "database", "-d", dbUniqueName);
        if (result.isEmpty()) {
            return Optional.empty();
        }
        FullDatabaseConfig config = new FullDatabaseConfig(dbUniqueName);
        for (String line : result.get().getOutput().split("\\R")) {
            // Splits at the first colon only, so values that contain colons stay whole.
            int colon = line.indexOf(':');
            if (colon < 0) {
                continue;
            }
            String key = line.substring(0, colon).trim();
            String value = line.substring(colon + 1).trim();
            if (key.equalsIgnoreCase("Oracle home")) {
                config.oracleHome = value;
            } else if (key.equalsIgnoreCase("Database instances") && !value.isEmpty()) {
                // 'orcl1, orcl2' becomes [orcl1, orcl2]; an empty value keeps the empty list.
                config.instances = Arrays.asList(value.split("\\s*,\\s*"));
            } else if (key.equalsIgnoreCase("Configured nodes") && !value.isEmpty()) {
                config.nodes = Arrays.asList(value.split("\\s*,\\s*"));
            }
        }
        return config.oracleHome == null ? Optional.empty() : Optional.of(config);
    }

    @Override
    public String getDbUniqueName() {
        return dbUniqueName;
    }

    @Override
    public String getOracleHome() {
        return oracleHome;
    }

    /** The instance on this node (instances and nodes are listed in the same order). */
    @Override
    public String getOracleSid() {
        // With nodes [node1, node2] and instances [orcl1, orcl2], this gives orcl2 on node2.
        int i = nodes.indexOf(RCVContext.getLocalHost());
        if (i >= 0 && i < instances.size()) {
            return instances.get(i);
        }
        // When this host is not among the nodes, or the lists differ in length so the index falls
        // outside the instances, the first instance is used, and with no instances at all the
        // ORACLE_SID environment variable.
        return instances.isEmpty() ? System.getenv("ORACLE_SID") : instances.get(0);
    }

    /** SSH to every other configured node. */
    public List<SshHelper> getSshConnections() {
        List<SshHelper> connections = new ArrayList<>();
        for (String node : nodes) {
            // Nodes are compared with this host's short name, case ignored, so a node listed with
            // a domain is never taken as this host.
            if (!node.equalsIgnoreCase(RCVContext.getLocalHost())) {
                // These helpers get no logger.
                connections.add(RCVContext.getSshConnection(node, null));
            }
        }
        return connections;
    }
}
