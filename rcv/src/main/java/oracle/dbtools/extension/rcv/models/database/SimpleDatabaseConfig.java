/*
 * Holds a database's unique name, SID and Oracle home exactly as given to the constructor and
 * returns them through the DatabaseConfig getters; nothing is checked, so nulls pass through
 * unchanged.
 */
package oracle.dbtools.extension.rcv.models.database;

public class SimpleDatabaseConfig implements DatabaseConfig {
    private final String dbUniqueName;
    private final String oracleSid;
    private final String oracleHome;

    public SimpleDatabaseConfig(String dbUniqueName, String oracleSid, String oracleHome) {
        this.dbUniqueName = dbUniqueName;
        this.oracleSid = oracleSid;
        this.oracleHome = oracleHome;
    }

    @Override
    public String getDbUniqueName() {
        return dbUniqueName;
    }

    @Override
    public String getOracleHome() {
        return oracleHome;
    }

    @Override
    public String getOracleSid() {
        return oracleSid;
    }
}
