package oracle.dbtools.extension.rcv.utils;

import java.io.File;

import oracle.dbtools.extension.rcv.models.database.DatabaseConfig;

public final class TnsnamesHelper {
    private TnsnamesHelper() {
    }

    /** The database's own network folder: TNS_ADMIN, else network/admin of its Oracle home. */
    public static String getDefaultTnsAdmin(String dbUniqueName) {
        String tnsAdmin = System.getenv("TNS_ADMIN");
        if (tnsAdmin != null) {
            return tnsAdmin;
        }
        return String.join(File.separator, DatabaseConfig.getOracleHome(dbUniqueName), "network", "admin");
    }
}
