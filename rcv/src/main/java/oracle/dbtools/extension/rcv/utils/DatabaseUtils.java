package oracle.dbtools.extension.rcv.utils;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import oracle.dbtools.db.DBUtil;
import oracle.dbtools.extension.rcv.models.systemcommands.SystemCommand;

public final class DatabaseUtils {
    private DatabaseUtils() {
    }

    /** The connected database's db_unique_name, or null when it cannot be read. */
    public static String getDbUniqueName(Connection conn) {
        if (conn == null) {
            return null;
        }
        try {
            return DBUtil.getInstance(conn).executeReturnOneCol("select db_unique_name from v$database", null);
        } catch (SQLException e) {
            return null;
        }
    }

    /** The number of the connected instance, 1 when it cannot be read. */
    public static int getNodeId(Connection conn) {
        try {
            String n = DBUtil.getInstance(conn).executeReturnOneCol("select instance_number from v$instance", null);
            return n == null ? 1 : Integer.parseInt(n.trim());
        } catch (SQLException | NumberFormatException e) {
            return 1;
        }
    }

    /** Whether the database of the SID is a container database, asked through sqlplus as sysdba. */
    public static boolean isMultitenant(String oracleHome, String oracleSid) {
        String sqlplus = String.join(File.separator, oracleHome, "bin", "sqlplus");
        SystemCommand.ExecutionResult result = new SystemCommand()
                .setEnvironmentVariable("ORACLE_HOME", oracleHome)
                .setEnvironmentVariable("ORACLE_SID", oracleSid)
                .run(List.of(sqlplus, "-S", "-L", "/", "as", "sysdba"), "select 'CDB=' || cdb from v$database;\nexit");
        return result.getReturnCode() == 0 && result.getOutput().contains("CDB=YES");
    }

    /** Runs srvctl of the Oracle home; empty when the home has no srvctl or the command fails. */
    public static Optional<SystemCommand.ExecutionResult> srvctl(String oracleHome, String... args) {
        String srvctl = String.join(File.separator, oracleHome == null ? "" : oracleHome, "bin", "srvctl");
        if (oracleHome == null || !new File(srvctl).canExecute()) {
            return Optional.empty();
        }
        List<String> command = new ArrayList<>(List.of(srvctl));
        command.addAll(List.of(args));
        SystemCommand.ExecutionResult result = new SystemCommand().setEnvironmentVariable("ORACLE_HOME", oracleHome).run(command);
        return result.getReturnCode() == 0 ? Optional.of(result) : Optional.empty();
    }
}
