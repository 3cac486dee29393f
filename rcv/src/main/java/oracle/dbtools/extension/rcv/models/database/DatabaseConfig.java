package oracle.dbtools.extension.rcv.models.database;

import java.util.Optional;

import oracle.dbtools.extension.rcv.commands.RCVCommandBase;

/**
 * Where a database runs: its unique name, SID and Oracle home.
 */
public interface DatabaseConfig {
    String getDbUniqueName();

    String getOracleHome();

    String getOracleSid();

    /** The Oracle home from srvctl, else oratab, else the environment. */
    static String getOracleHome(String dbUniqueName) {
        Optional<FullDatabaseConfig> config = FullDatabaseConfig.getDatabaseConfig(dbUniqueName);
        if (config.isPresent()) {
            return config.get().getOracleHome();
        }
        return Oratab.getOracleHome(dbUniqueName, System.getenv("ORACLE_SID")).orElse(RCVCommandBase.getOracleHome());
    }
}
