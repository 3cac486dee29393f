/*
 * Keeps saved connections as one properties file each in a folder, and opens them. A Builder
 * gathers the connection properties that every opened connection gets, then fixes the store folder
 * through defaultStore. Every lookup goes through file(name), so names are checked one way
 * everywhere. openConnection turns a definition plus those product properties into JDBC properties
 * and hands them to an OracleConnector subclass that swaps in the saved URL.
 */
package oracle.dbtools.core.connections.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Properties;
import java.util.stream.Stream;

import oracle.dbtools.core.connections.storage.ConnectionDefinition;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.commands.connect.ConnectorArgs;
import oracle.dbtools.raptor.newscriptrunner.commands.connector.OracleConnector;

/**
 * The saved connections: one properties file per connection (connectionString, userName,
 * password, role) in a store folder, by default the one that the environment variable
 * SQL_CONNECTIONS_HOME or the system property sql.connections.home names, else
 * ~/.sqlshell/connections.
 */
public final class ConnectionsSupport {

    private static final String SUFFIX = ".properties";

    private final Path store;
    private final Properties productProperties;

    private ConnectionsSupport(Path store, Properties productProperties) {
        this.store = store;
        this.productProperties = productProperties;
    }

    public static ConnectionsSupport ofDefaultStore() {
        return builder().build();
    }

    public static Builder builder() {
        return new Builder();
    }

    /** The default store folder. */
    private static Path defaultStore() {
        // The system property wins; the environment variable is only its default.
        String home = System.getProperty("sql.connections.home", System.getenv("SQL_CONNECTIONS_HOME"));
        // A blank setting counts as unset and falls back to the home folder.
        return home != null && !home.isBlank() ? Path.of(home)
                : Path.of(System.getProperty("user.home"), ".sqlshell", "connections");
    }

    /** The store's folder. */
    public Path getStore() {
        return store;
    }

    private Path file(String name) {
        // The rules keep every file directly inside the store. For example, "../hr" is rejected
        // for its "/" and ".hr" for its leading dot.
        if (name == null || name.isBlank() || name.contains("/") || name.contains("\\") || name.startsWith(".")) {
            throw new IllegalArgumentException("Invalid connection name: " + name);
        }
        return store.resolve(name + SUFFIX);
    }

    public boolean exists(String name) {
        // An invalid name also gives false here, since getDefinition turns the
        // IllegalArgumentException into an empty result.
        return getDefinition(name).isPresent();
    }

    public Optional<ConnectionDefinition> getDefinition(String name) {
        try {
            Path f = file(name);
            if (!Files.isRegularFile(f)) {
                return Optional.empty();
            }
            Properties p = new Properties();
            try (InputStream in = Files.newInputStream(f)) {
                p.load(in);
            }
            return Optional.of(new ConnectionDefinition(name, p));
        } catch (IOException | IllegalArgumentException e) {
            return Optional.empty();
        }
    }

    /** The saved connections, by name. */
    public List<ConnectionDefinition> getDefinitions() {
        List<ConnectionDefinition> list = new ArrayList<>();
        if (Files.isDirectory(store)) {
            try (Stream<Path> files = Files.list(store)) {
                // For example, "hr.properties" loads as "hr". Sorting is by file name, so the list
                // comes back in name order.
                files.map(f -> f.getFileName().toString()).filter(n -> n.endsWith(SUFFIX)).sorted()
                        .forEach(n -> getDefinition(n.substring(0, n.length() - SUFFIX.length())).ifPresent(list::add));
            } catch (IOException e) {
                // an unreadable store holds nothing
            }
        }
        return list;
    }

    /** Saves (or replaces) a connection; the role may be null. */
    public void save(String name, String connectionString, String user, char[] password, String role) throws IOException {
        Properties p = new Properties();
        p.setProperty(ConnectionDefinition.CONNECTION_STRING, connectionString);
        p.setProperty(ConnectionDefinition.USER_NAME, user);
        // A null password is saved as an empty string.
        p.setProperty(ConnectionDefinition.PASSWORD, password == null ? "" : new String(password));
        if (role != null && !role.isBlank()) {
            p.setProperty(ConnectionDefinition.ROLE, role);
        }
        Files.createDirectories(store);
        Path f = file(name);
        // The old file is deleted and a new one created so that the owner-only permissions are set
        // before any password is written. On non-POSIX file systems the default permissions stay.
        Files.deleteIfExists(f);
        Files.createFile(f);
        try {
            Files.setPosixFilePermissions(f, PosixFilePermissions.fromString("rw-------"));
        } catch (UnsupportedOperationException e) {
            // not a POSIX file system
        }
        try (OutputStream out = Files.newOutputStream(f)) {
            p.store(out, "saved connection " + name);
        }
    }

    /** Deletes a saved connection; false when there was none. */
    public boolean delete(String name) throws IOException {
        return Files.deleteIfExists(file(name));
    }

    /**
     * Opens the saved connection with its user, password and role, through the same connector as
     * CONNECT, so that a tnsnames.ora alias is looked up when it is opened.
     */
    public Connection openConnection(String name) throws SQLException {
        ConnectionDefinition def = getDefinition(name)
                .orElseThrow(() -> new SQLException("Saved connection " + name + " not found"));
        // getDbtoolsProperties drops the password, so the password is read separately through the
        // wallet below.
        String url = def.getDbtoolsProperties().getProperty(ConnectionDefinition.CONNECTION_STRING);
        Properties props = new Properties();
        props.putAll(productProperties);
        // Properties rejects null values, so a file without userName makes this throw
        // NullPointerException.
        props.setProperty("user", def.getDbtoolsProperties().getProperty(ConnectionDefinition.USER_NAME));
        // A file without a password gives an empty secret, and so an empty password.
        props.setProperty("password", def.getWallet().getPassword().map(String::new));
        String role = def.getDbtoolsProperties().getProperty(ConnectionDefinition.ROLE);
        if (role != null) {
            // The role, for example SYSDBA, is handed to the driver as internal_logon.
            props.setProperty("internal_logon", role);
        }
        return new OracleConnector(new ConnectorArgs(new ScriptRunnerContext(), "")) {
            @Override
            protected ConnectionRec createOracleStandardFormConnection(List<String> urlMessage, String connectDB,
                    Properties given) {
                // The saved values are added after whatever the connector already put in given, so
                // they replace any of the same key.
                given.putAll(props);
                // The stored connection string takes the place of connectDB, so the saved URL is
                // what gets connected.
                return super.createOracleStandardFormConnection(urlMessage, url, given);
            }
        }.connect();
    }

    public static final class Builder {

        private final Properties productProperties = new Properties();

        /** A connection property given to every connection opened, such as v$session.program. */
        public Builder productProperty(String key, String value) {
            // The same key set twice keeps the last value.
            productProperties.setProperty(key, value);
            return this;
        }

        public ConnectionsSupport build() {
            return new ConnectionsSupport(defaultStore(), productProperties);
        }
    }
}
