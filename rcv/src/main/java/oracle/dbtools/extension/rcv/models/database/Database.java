/*
 * Wraps one JDBC connection with context resolved from the database's unique name. The name,
 * metadata cache and fleet agent context are fetched in the constructor. The full database config
 * and the log archive config are loaded on first request and then kept in fields. The two
 * DG_CONFIG checks read the log archive config through its getter. They compare its entries
 * against either the tnsnames.ora file under the context's network directory or the credential
 * aliases in the wallet at the context's wallet location.
 */
package oracle.dbtools.extension.rcv.models.database;

import java.sql.Connection;
import java.util.HashMap;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import oracle.dbtools.extension.rcv.models.LogArchiveConfig;
import oracle.dbtools.extension.rcv.models.WalletEntry;
import oracle.dbtools.extension.rcv.models.ora.OraConfig;
import oracle.dbtools.extension.rcv.utils.DatabaseUtils;
import oracle.dbtools.extension.rcv.utils.WalletManager;
import oracle.security.pki.OracleWallet;

public class Database {

  private Connection conn;
  private String dbUniqueName;
  private DatabaseMetadataCache databaseMetadataCache;
  private Optional<FullDatabaseConfig> databaseConfig;
  private FleetAgentContext fleetAgentContext;
  private LogArchiveConfig logArchiveConfig;

  public Database(Connection conn) {
   this.conn = conn;
   // The unique name is resolved before the cache and context are built because
   // FleetAgentContext.get keys its shared instance by this name.
   this.dbUniqueName = DatabaseUtils.getDbUniqueName(conn);
   this.databaseMetadataCache = new DatabaseMetadataCache(conn);
   this.fleetAgentContext = FleetAgentContext.get(dbUniqueName);
  }

  public String getDbUniqueName() {
    return this.dbUniqueName;
  }

  public Connection getConnection() {
    return this.conn;
  }

  public Optional<FullDatabaseConfig> getDatabaseConfig() {
    // Null marks the config as not loaded yet; once set, the same Optional is returned on later
    // calls, even when it is empty.
    if (this.databaseConfig == null) {
      this.databaseConfig = FullDatabaseConfig.getDatabaseConfig(this.dbUniqueName);
    }
    return this.databaseConfig;
  }

  public DatabaseMetadataCache getDatabaseMetadataCache() {
    return this.databaseMetadataCache;
  }

  public FleetAgentContext getFleetAgentContext() {
    return this.fleetAgentContext;
  }

  public String getOcid() {
    return this.fleetAgentContext.getProtectedDatabaseCache().getOcid();
  }

  public LogArchiveConfig getLogArchiveConfig() {
    // A null result is not kept, so when no config is found the lookup runs again on every call.
    if (this.logArchiveConfig == null) {
      this.logArchiveConfig = LogArchiveConfig.getCurrentLogArchiveConfig(this.conn);
    }
    return this.logArchiveConfig;
  }

  // Returns true if there is no log archive config or all of its DG_CONFIG
  // entries are found in tnsnames.ora
  public boolean tnsnamesHasLogArchiveConfigEntries() {
    LogArchiveConfig logArchiveConfig = getLogArchiveConfig();
    if (logArchiveConfig == null) {
      return true;
    }
    List<String> dgConfigs = logArchiveConfig.getDgConfig();

    String tnsnamesPath = this.fleetAgentContext.getTnsnamesPath();
    OraConfig tnsnames = OraConfig.load(tnsnamesPath);

    // Returns false at the first entry with no matching tnsnames node; an empty DG_CONFIG list
    // returns true.
    for (String dgConfig : dgConfigs) {
      if (tnsnames.getNode(dgConfig) == null) {
        return false;
      }
    }

    return true;
  }

  // Returns true if there is no log archive config or all of its DG_CONFIG
  // entries are found as credential aliases in the wallet
  public boolean walletHasLogArchiveConfigEntries() {
    LogArchiveConfig logArchiveConfig = getLogArchiveConfig();
    if (logArchiveConfig == null) {
      return true;
    }
    List<String> dgConfigs = logArchiveConfig.getDgConfig();

    String walletLocation = this.fleetAgentContext.getWalletLocation();
    OracleWallet wallet = WalletManager.createWallet(walletLocation);

    HashMap<String, WalletEntry> walletEntries = WalletManager.getWalletEntries(wallet);
    // Aliases are gathered into a list, so each contains check scans it; a DG_CONFIG entry counts
    // as present only on an exact string match.
    List<String> walletAliases = walletEntries.values().stream().map(e -> e.getCredentialAlias()).collect(Collectors.toList());

    List<String> missingAliases = dgConfigs.stream().filter(dgConfig -> !walletAliases.contains(dgConfig)).collect(Collectors.toList());
    return missingAliases.isEmpty();
  }
}
