// Stand-in for the Oracle wallet (oracle.security.pki): a wallet folder whose credential entries
// (connect string or alias, user name, password, numbered as in a secret store) are kept in the
// file cwallet.sso of that folder, a properties file readable by its owner only.
package oracle.security.pki;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Properties;

public class OracleWallet {
    private static final String FILE = "cwallet.sso";

    private Path location;
    private final Properties entries = new Properties();

    public static boolean exists(String location) {
        return Files.exists(Paths.get(location, FILE));
    }

    /** Starts an empty wallet kept in the given folder once saved. */
    public void create(String location) {
        this.location = Paths.get(location);
        entries.clear();
    }

    /** Reads the wallet of the given folder; auto-login: no password is asked. */
    public void open(String location, char[] password) throws IOException {
        this.location = Paths.get(location);
        entries.clear();
        try (Reader reader = Files.newBufferedReader(this.location.resolve(FILE))) {
            entries.load(reader);
        }
    }

    public OracleSecretStore getSecretStore() {
        return new OracleSecretStore(entries);
    }

    public void saveSSO() throws IOException {
        Files.createDirectories(location);
        Path file = location.resolve(FILE);
        if (!Files.exists(file)) {
            Files.createFile(file, PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rw-------")));
        }
        try (Writer writer = Files.newBufferedWriter(file)) {
            entries.store(writer, null);
        }
    }
}
