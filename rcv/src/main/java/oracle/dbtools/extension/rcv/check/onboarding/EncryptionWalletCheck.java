/*
 * Reads the rows of v$encryption_wallet, logging each wallet's type and status at FINE. It returns
 * PASS only when every row read is OPEN, ignoring case, because the loop stops at the first row
 * that is not. A wallet that is not open gives FAIL with its status and an action plan, and a
 * failed query gives FAIL with the driver's message and no plan.
 */
package oracle.dbtools.extension.rcv.check.onboarding;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.logging.Level;

import oracle.dbtools.extension.rcv.check.Check;
import oracle.dbtools.extension.rcv.check.CheckId;
import oracle.dbtools.extension.rcv.check.CheckResult;

/**
 * Backups to the recovery service are encrypted with the database's TDE keys, so its encryption
 * wallet must be open.
 */
public class EncryptionWalletCheck extends Check {
    public static final String NAME = "Encryption Wallet Check";
    private final Connection conn;

    public EncryptionWalletCheck(Connection conn) {
        super(conn, NAME, CheckId.ENCRYPTION_WALLET);
        this.conn = conn;
    }

    @Override
    public CheckResult run() {
        try (PreparedStatement ps = conn.prepareStatement("select status, wallet_type from v$encryption_wallet");
             ResultSet rs = ps.executeQuery()) {
            // Stays null when the view returns no rows, which fails the check with the message
            // reporting status null.
            String status = null;
            while (rs.next()) {
                status = rs.getString(1);
                getLogger().log(Level.FINE, "Encryption wallet " + rs.getString(2) + ": " + status);
                if (!"OPEN".equalsIgnoreCase(status)) {
                    break;
                }
            }
            if ("OPEN".equalsIgnoreCase(status)) {
                return new CheckResult(CheckResult.Status.PASS, null);
            }
            return new CheckResult(CheckResult.Status.FAIL, "The encryption wallet is not open (status " + status + ").",
                    "Open the TDE wallet: administer key management set keystore open ...");
        } catch (SQLException e) {
            return new CheckResult(CheckResult.Status.FAIL, "Unable to read v$encryption_wallet: " + e.getMessage());
        }
    }
}
