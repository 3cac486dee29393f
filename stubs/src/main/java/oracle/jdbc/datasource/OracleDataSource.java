/*
 * Stand-in for the Oracle JDBC driver's data source interface (the driver itself can't be had
 * here): only the members that the shell calls. See oracle.jdbc.OracleDriver.
 */
package oracle.jdbc.datasource;

import java.sql.SQLException;
import java.util.Properties;

import javax.sql.DataSource;

public interface OracleDataSource extends DataSource {

    void setURL(String url) throws SQLException;

    void setConnectionProperties(Properties properties) throws SQLException;
}
