package oracle.dbtools.core.connections.helpers.ora;

import java.sql.Connection;
import java.sql.SQLException;

import oracle.jdbc.datasource.OracleDataSource;

/**
 * Opens Oracle connections that need more than a URL and a password.
 */
public final class BaseOracleConnectionHelper {

    private BaseOracleConnectionHelper() {
    }

    /**
     * Opens a connection authenticated by the Kerberos ticket cache: the data source already
     * carries the URL and the authentication services, so no password is given.
     */
    public static Connection kerberosConnection(OracleDataSource dataSource) throws SQLException {
        return dataSource.getConnection();
    }
}
