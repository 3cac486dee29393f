/*
 * Caches, for one connection, the host of every instance from gv$instance, this instance's name
 * from v$instance and the wallet_root parameter, loading all three together the first time any
 * getter needs them. From the hosts it derives the remote ones by dropping this host, matched by
 * short or fully qualified name, and turns those into SSH helpers. The wallet root tells whether
 * it lives in ASM and where the server's password store folder is.
 */
package oracle.dbtools.extension.rcv.models.database;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import oracle.dbtools.db.DBUtil;
import oracle.dbtools.extension.rcv.models.RCVContext;
import oracle.dbtools.extension.rcv.utils.SshHelper;
import oracle.dbtools.extension.rcv.workflows.Result;

/**
 * What the rcv commands read of the connected database: its instances' hosts, this instance's SID
 * and the wallet root. Read once, on first use.
 */
public class DatabaseMetadataCache {
    private final Connection conn;
    private List<String> hostNames;
    private String oracleSid;
    private String walletRoot;

    public DatabaseMetadataCache(Connection conn) {
        this.conn = conn;
    }

    /**
     * Synchronized so that concurrent first calls load only once; hostNames serves as the loaded
     * marker and is set last, so a failed load leaves it null and the next call tries again.
     */
    private synchronized void load() {
        if (hostNames != null) {
            return;
        }
        try {
            List<String> hosts = new ArrayList<>();
            // Ordered by instance number, so the remote host list keeps that order.
            try (PreparedStatement ps = conn.prepareStatement("select host_name from gv$instance order by inst_id");
                 ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    hosts.add(rs.getString(1));
                }
            }
            DBUtil db = DBUtil.getInstance(conn);
            oracleSid = db.executeReturnOneCol("select instance_name from v$instance", null);
            walletRoot = db.executeReturnOneCol("select value from v$parameter where name = :name", Map.of("name", "wallet_root"));
            hostNames = hosts;
        } catch (SQLException e) {
            // Any SQL error is rethrown through Result.databaseSqlException with a fixed message
            // and the cause.
            throw Result.databaseSqlException("Failed to read the database's instances", e);
        }
    }

    /** The hosts of the database's other instances. */
    public List<String> getRemoteHostNames() {
        load();
        String local = RCVContext.getLocalHost();
        List<String> remote = new ArrayList<>();
        for (String host : hostNames) {
            // A host is local when its short name matches this host's short name, or its full name
            // matches this host's canonical name, case ignored; node1.mydomain is therefore local
            // on node1.
            String shortName = host.contains(".") ? host.substring(0, host.indexOf('.')) : host;
            if (!shortName.equalsIgnoreCase(local) && !host.equalsIgnoreCase(RCVContext.getLocalHost(true))) {
                remote.add(host);
            }
        }
        return remote;
    }

    public List<SshHelper> getSshConnections() {
        // Same as the form below, with no logger.
        return getSshConnections(null);
    }

    public List<SshHelper> getSshConnections(Logger logger) {
        List<SshHelper> connections = new ArrayList<>();
        for (String host : getRemoteHostNames()) {
            connections.add(RCVContext.getSshConnection(host, logger));
        }
        return connections;
    }

    public String getOracleSid() {
        load();
        return oracleSid;
    }

    public boolean isWalletRootInASM() {
        load();
        // A value starting with + names an ASM disk group, e.g. +DATA.
        return walletRoot != null && walletRoot.startsWith("+");
    }

    /** The folder of the server's secure external password store under the wallet root. */
    public String getServerSeps() {
        load();
        // With wallet_root set to /u01/wallet this gives /u01/wallet/server_seps; null when the
        // parameter has no value.
        return walletRoot == null ? null : walletRoot + "/server_seps";
    }
}
