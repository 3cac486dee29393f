/*
 * Pairs a wallet credential's alias with the user name stored under it, both fixed when the entry
 * is created.
 */
package oracle.dbtools.extension.rcv.models;

/**
 * A credential entry of a wallet.
 */
public class WalletEntry {
    private final String credentialAlias;
    private final String userName;

    public WalletEntry(String credentialAlias, String userName) {
        this.credentialAlias = credentialAlias;
        this.userName = userName;
    }

    public String getCredentialAlias() {
        return credentialAlias;
    }

    public String getUserName() {
        return userName;
    }
}
