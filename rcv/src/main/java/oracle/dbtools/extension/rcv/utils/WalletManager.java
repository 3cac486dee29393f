/*
 * Reads and changes the credential entries of an Oracle wallet through its secret store. Each
 * entry is three secrets whose keys join PREFIX, a field name (connect_string, username or
 * password) and the entry's credential id. Every lookup therefore walks getCredentialIds and
 * rebuilds those keys. createWallet supplies the wallet the other methods take, and only
 * deleteCredential writes it back, as the auto-login file.
 */
package oracle.dbtools.extension.rcv.utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import oracle.dbtools.extension.rcv.exceptions.FleetAgentInternalException;
import oracle.dbtools.extension.rcv.models.WalletEntry;
import oracle.security.pki.OracleSecretStore;
import oracle.security.pki.OracleSecretStoreException;
import oracle.security.pki.OracleWallet;

/**
 * The credential entries of a wallet folder.
 */
public final class WalletManager {
    /**
     * For example, id 1 gives the key PREFIX + "username1" for that entry's user.
     */
    private static final String PREFIX = "oracle.security.client.";

    private WalletManager() {
    }

    /** The wallet of the folder; a new, empty one when the folder has none. */
    public static OracleWallet createWallet(String location) {
        OracleWallet wallet = new OracleWallet();
        try {
            if (OracleWallet.exists(location)) {
                // Opened with a null password, which reads the auto-login form of the wallet.
                wallet.open(location, null);
            } else {
                // A missing wallet is created empty in the folder rather than failing.
                wallet.create(location);
            }
        } catch (IOException e) {
            throw new FleetAgentInternalException("Cannot open the wallet " + location, e);
        }
        return wallet;
    }

    /** The credential entries by their number in the wallet. */
    public static HashMap<String, WalletEntry> getWalletEntries(OracleWallet wallet) {
        HashMap<String, WalletEntry> entries = new HashMap<>();
        OracleSecretStore store = wallet.getSecretStore();
        for (String id : store.getCredentialIds()) {
            // Keyed by credential id; passwords are not read here.
            entries.put(id, new WalletEntry(new String(store.getSecret(PREFIX + "connect_string" + id)),
                    new String(store.getSecret(PREFIX + "username" + id))));
        }
        return entries;
    }

    public static List<String> getAliasesForUser(OracleWallet wallet, String userName) {
        List<String> aliases = new ArrayList<>();
        for (WalletEntry entry : getWalletEntries(wallet).values()) {
            // The user must match exactly, case included.
            if (entry.getUserName().equals(userName)) {
                aliases.add(entry.getCredentialAlias());
            }
        }
        return aliases;
    }

    public static void deleteCredential(OracleWallet wallet, String alias) throws OracleSecretStoreException, IOException {
        wallet.getSecretStore().deleteCredential(alias);
        // The deletion exists only in memory until saveSSO writes the auto-login file.
        wallet.saveSSO();
    }

    /** The password of the user's first entry, or null. */
    public static char[] getSecretForUser(OracleWallet wallet, String userName) {
        OracleSecretStore store = wallet.getSecretStore();
        // Returns the first match in the order the store lists its ids; a null user matches
        // nothing.
        for (String id : store.getCredentialIds()) {
            if (userName != null && userName.equals(new String(store.getSecret(PREFIX + "username" + id)))) {
                return store.getSecret(PREFIX + "password" + id);
            }
        }
        return null;
    }

    /** The user and password stored under the alias (any case), or null. */
    public static String[] getCredential(OracleWallet wallet, String alias) {
        OracleSecretStore store = wallet.getSecretStore();
        for (String id : store.getCredentialIds()) {
            // The alias is matched against the entry's connect string, ignoring case; the result
            // is {user, password}.
            if (new String(store.getSecret(PREFIX + "connect_string" + id)).equalsIgnoreCase(alias)) {
                return new String[] {new String(store.getSecret(PREFIX + "username" + id)),
                        new String(store.getSecret(PREFIX + "password" + id))};
            }
        }
        return null;
    }
}
