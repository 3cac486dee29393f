/*
 * Opens a JDBC thin connection to the recovery service's database for a protected database, and
 * retries requests against it. The connection path goes from the context to the cached settings
 * and the credential alias, and from there to the alias's tnsnames entry and its credential in the
 * wallet. Both lookups must succeed, or a FleetAgentException is thrown before any connection is
 * tried.
 */
package oracle.dbtools.extension.rcv.utils;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import oracle.dbtools.extension.rcv.commands.RcvMessages;
import oracle.dbtools.extension.rcv.exceptions.ErrorCode;
import oracle.dbtools.extension.rcv.exceptions.FleetAgentException;
import oracle.dbtools.extension.rcv.models.commandengine.FleetEngineRequest;
import oracle.dbtools.extension.rcv.models.commandengine.FleetEngineResponse;
import oracle.dbtools.extension.rcv.models.database.Database;
import oracle.dbtools.extension.rcv.models.database.FleetAgentContext;
import oracle.dbtools.extension.rcv.models.database.ProtectedDatabaseCache;
import oracle.dbtools.extension.rcv.models.ora.Node;
import oracle.dbtools.extension.rcv.models.ora.OraConfig;

/**
 * The recovery service's database (the fleet engine): reached through the credential alias of
 * the protected database, its descriptor in the fetched tnsnames.ora and its credential in the
 * wallet.
 */
public final class FleetEngine {
    private FleetEngine() {
    }

    public static Connection getEngineConnection(Database database) {
        return getEngineConnection(database.getDbUniqueName());
    }

    public static Connection getEngineConnection(String dbUniqueName) {
        FleetAgentContext context = FleetAgentContext.get(dbUniqueName);
        ProtectedDatabaseCache cache = context.getProtectedDatabaseCache();
        String alias = cache.getCredentialAlias();
        OraConfig tnsnames = OraConfig.load(context.getTnsnamesPath());
        // A null alias skips both lookups, so entry and credential stay null and the check below
        // fails with the alias shown as null.
        Node<String> entry = alias == null ? null : tnsnames.getNode(alias);
        String[] credential = alias == null ? null
                : WalletManager.getCredential(WalletManager.createWallet(cache.getWalletLocation()), alias);
        // Either a missing tnsnames entry or a missing wallet credential gives the same error,
        // which names both places searched.
        if (entry == null || credential == null) {
            throw new FleetAgentException(ErrorCode.FENG_DATABASE_SQL_ERROR, RcvMessages.format("FENG_INIT_CONNECTION_ERROR_MSG")
                    + ": no entry for " + alias + " in " + context.getTnsnamesPath() + " or in the wallet " + cache.getWalletLocation());
        }
        try {
            // The URL uses the descriptor rebuilt from the parsed tree, such as
            // jdbc:oracle:thin:@(DESCRIPTION=(ADDRESS=...)), not the file's raw text;
            // credential[0] is passed as the user and credential[1] as the password.
            return DriverManager.getConnection("jdbc:oracle:thin:@" + tnsnames.getDescriptor(entry), credential[0], credential[1]);
        } catch (SQLException e) {
            throw new FleetAgentException(ErrorCode.FENG_DATABASE_SQL_ERROR, RcvMessages.format("FENG_INIT_CONNECTION_ERROR_MSG") + ": " + e.getMessage(), e);
        }
    }

    /** Sends the request up to the given number of times while it fails with an SQLException. */
    public static <T> FleetEngineResponse<T> retry(int tries, FleetEngineRequest<T> request) throws SQLException {
        // Each SQLException is kept until the tries run out, and then the last one is thrown;
        // there is no delay between tries, and any other exception ends the loop at once.
        SQLException last = null;
        for (int i = 0; i < tries; i++) {
            try {
                return request.execute();
            } catch (SQLException e) {
                last = e;
            }
        }
        throw last;
    }
}
