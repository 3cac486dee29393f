/*
 * Holds a database user name and password and writes them as a credential into an Oracle wallet
 * under a given alias.
 */
package oracle.dbtools.extension.rcv.models;

import java.io.IOException;

import oracle.dbtools.extension.rcv.exceptions.FleetAgentInternalException;
import oracle.security.pki.OracleSecretStore;
import oracle.security.pki.OracleSecretStoreException;
import oracle.security.pki.OracleWallet;

/**
 * A database user and its password.
 */
public class DatabaseUser {
    private final String userName;
    private final char[] password;

    public DatabaseUser(String userName, char[] password) {
        this.userName = userName;
        this.password = password;
    }

    /** Stores this user's credential under the alias, replacing the alias's entry if it has one. */
    public void storePassword(OracleWallet wallet, String alias) {
        try {
            OracleSecretStore store = wallet.getSecretStore();
            // Modifying is tried first, and any failure of it is taken to mean the alias has no
            // entry yet, so createCredential adds one.
            try {
                store.modifyCredential(alias, userName, password);
            } catch (OracleSecretStoreException e) {
                store.createCredential(alias, userName, password);
            }
            // The change is written out through saveSSO, the wallet's auto-login form.
            wallet.saveSSO();
        } catch (OracleSecretStoreException | IOException e) {
            // Store and I/O failures, a failed create included, become an internal error naming
            // the user and the alias.
            throw new FleetAgentInternalException("Failed to store the password of " + userName + " under " + alias, e);
        }
    }
}
