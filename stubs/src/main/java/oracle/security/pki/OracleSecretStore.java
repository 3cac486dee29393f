// Stand-in for the Oracle wallet's secret store: credential entries numbered 1..n under the keys
// oracle.security.client.connect_string<n>, .username<n> and .password<n>.
package oracle.security.pki;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Reads and changes the Properties object of the wallet that made it, so each change shows in that
 * wallet at once and is written only when the wallet saves, as readable text, unlike the real
 * secret store.
 */
public class OracleSecretStore {
    private static final String PREFIX = "oracle.security.client.";
    private final Properties entries;

    OracleSecretStore(Properties entries) {
        this.entries = entries;
    }

    /** The numbers of the credential entries. */
    public List<String> getCredentialIds() {
        List<String> ids = new ArrayList<>();
        for (String key : entries.stringPropertyNames()) {
            if (key.startsWith(PREFIX + "connect_string")) {
                ids.add(key.substring((PREFIX + "connect_string").length()));
            }
        }
        ids.sort(null);
        return ids;
    }

    public char[] getSecret(String name) {
        String value = entries.getProperty(name);
        return value == null ? null : value.toCharArray();
    }

    private String find(String alias) {
        for (String id : getCredentialIds()) {
            if (entries.getProperty(PREFIX + "connect_string" + id).equalsIgnoreCase(alias)) {
                return id;
            }
        }
        return null;
    }

    public void createCredential(String alias, String user, char[] password) throws OracleSecretStoreException {
        if (find(alias) != null) {
            throw new OracleSecretStoreException("Credential already exists: " + alias);
        }
        int next = getCredentialIds().stream().mapToInt(Integer::parseInt).max().orElse(0) + 1;
        put(String.valueOf(next), alias, user, password);
    }

    public void modifyCredential(String alias, String user, char[] password) throws OracleSecretStoreException {
        String id = find(alias);
        if (id == null) {
            throw new OracleSecretStoreException("No credential for " + alias);
        }
        put(id, alias, user, password);
    }

    public void deleteCredential(String alias) throws OracleSecretStoreException {
        String id = find(alias);
        if (id == null) {
            throw new OracleSecretStoreException("No credential for " + alias);
        }
        for (String part : new String[] {"connect_string", "username", "password"}) {
            entries.remove(PREFIX + part + id);
        }
    }

    private void put(String id, String alias, String user, char[] password) {
        entries.setProperty(PREFIX + "connect_string" + id, alias);
        entries.setProperty(PREFIX + "username" + id, user);
        entries.setProperty(PREFIX + "password" + id, new String(password));
    }
}
