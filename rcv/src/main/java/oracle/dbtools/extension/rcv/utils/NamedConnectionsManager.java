/*
 * Saves, opens, lists, deletes and copies the rcv commands' saved connections, with each call
 * getting a new handle on the shell's default connection store through store(). A session's
 * connection is saved by reusing the saved definition it was opened from. Failing that, its
 * connect text is parsed, and failing that, the JDBC metadata is used with no password. Each saved
 * entry lives as a name.properties file in the store folder, which propagateNamedConnection copies
 * to other nodes with scp so that `sql -name` works there too. Write failures become
 * FleetAgentInternalException, while open and delete failures become an empty result or false.
 */
package oracle.dbtools.extension.rcv.utils;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import oracle.dbtools.core.connections.storage.ConnectionDefinition;
import oracle.dbtools.core.connections.util.ConnectionsSupport;
import oracle.dbtools.extension.rcv.exceptions.FleetAgentInternalException;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.commands.connect.ConnectionContext;
import oracle.dbtools.raptor.newscriptrunner.commands.connector.NamedConnectionProperty;

/**
 * The rcv commands' saved connections, kept in the shell's saved-connection store (what
 * `connect -name` and `sql -name` open).
 */
public final class NamedConnectionsManager {
    /**
     * Splits connect text of the form user/password@target with an optional trailing "as role", in
     * any case. For example, "usr/pw@host:1521/svc as sysbackup" gives group 1 "usr", group 2
     * "pw", group 3 "host:1521/svc" and group 4 "sysbackup". The password may be empty, and
     * without "as" group 4 is null; the user cannot hold a slash, a space or an @.
     */
    private static final Pattern SPEC = Pattern.compile("(?i)^\\s*([^/\\s@]+)/(\\S*)@(\\S+?)(?:\\s+as\\s+(\\w+))?\\s*$");

    private NamedConnectionsManager() {
    }

    /**
     * A new handle on the default store for every call; none is kept.
     */
    private static ConnectionsSupport store() {
        return ConnectionsSupport.ofDefaultStore();
    }

    /** Saves the session's current connection under the name, as it was made. */
    public static void saveConnection(Connection conn, ScriptRunnerContext ctx, String name) {
        // Without a context there is neither a saved name nor connect text, so only the metadata
        // fallback at the end applies.
        ConnectionContext connectionContext = ctx == null ? null : ConnectionContext.of(ctx);
        Object savedName = connectionContext == null ? null
                : connectionContext.getCurrentPropertyValues().getValueOf(NamedConnectionProperty.NAME);
        // When the session was opened from a different saved connection, its definition is copied
        // under the new name, password and role included. The password array is cloned so the new
        // entry gets its own copy. If that definition no longer exists, the cases below apply.
        if (savedName != null && !savedName.equals(name)) {
            Optional<ConnectionDefinition> saved = getConnectionDefinition(savedName.toString());
            if (saved.isPresent()) {
                ConnectionDefinition d = saved.get();
                saveConnection(name, d.getDbtoolsProperties().getProperty(ConnectionDefinition.CONNECTION_STRING),
                        d.getDbtoolsProperties().getProperty(ConnectionDefinition.USER_NAME),
                        d.getWallet().getPassword().map(char[]::clone),
                        d.getDbtoolsProperties().getProperty(ConnectionDefinition.ROLE));
                return;
            }
        }
        String spec = connectionContext == null ? null : connectionContext.getCurrentConnectionSpec();
        Matcher m = spec == null ? null : SPEC.matcher(spec);
        // The user, password and role come from the text, and group 3 becomes the URL.
        if (m != null && m.matches()) {
            saveConnection(name, m.group(3), m.group(1), m.group(2).toCharArray(), m.group(4));
            return;
        }
        // Reached only when the text did not parse: the session was opened from this same saved
        // name, which already holds it, so nothing is written.
        if (savedName != null && savedName.equals(name)) {
            return;
        }
        try {
            // Last resort: the URL and user come from the driver, with an empty password and no
            // role, so the entry carries no secret.
            saveConnection(name, conn.getMetaData().getURL(), conn.getMetaData().getUserName(), new char[0], null);
        } catch (SQLException e) {
            throw new FleetAgentInternalException("Failed to save the connection " + name, e);
        }
    }

    /**
     * A null password stays null rather than becoming an empty array.
     */
    public static void saveConnection(String name, String url, String user, String password, String role) {
        saveConnection(name, url, user, password == null ? null : password.toCharArray(), role);
    }

    public static void saveConnection(String name, String url, String user, char[] password, String role) {
        try {
            store().save(name, url, user, password, role);
        } catch (IOException e) {
            throw new FleetAgentInternalException("Failed to save the connection " + name, e);
        }
    }

    /** Copies the store's file of the connection to the same place on the node. */
    public static void propagateNamedConnection(String name, SshHelper sshHelper) {
        // The store keeps each connection as name.properties in its folder; the same absolute path
        // is used on the node, and scp -p keeps the file's modes.
        String file = store().getStore().resolve(name + ".properties").toString();
        sshHelper.copy(file, file, true);
    }

    public static void propagateNamedConnectionToRemoteNodes(String name, List<SshHelper> sshHelpers) {
        for (SshHelper sshHelper : sshHelpers) {
            propagateNamedConnection(name, sshHelper);
        }
    }

    /** The saved connection, opened, or empty when there is none or it does not open. */
    public static Optional<Connection> getConnection(String name) {
        // Checked first so that a missing name gives empty without an open attempt.
        if (!connectionExists(name)) {
            return Optional.empty();
        }
        try {
            return Optional.of(store().openConnection(name));
        } catch (SQLException e) {
            // Open errors give the same empty result as a missing name, so callers cannot tell the
            // two apart.
            return Optional.empty();
        }
    }

    public static boolean connectionExists(String name) {
        return store().exists(name);
    }

    public static Optional<ConnectionDefinition> getConnectionDefinition(String name) {
        return store().getDefinition(name);
    }

    /** The saved connections of that name, in any case. */
    public static List<ConnectionDefinition> getConnectionDefinitions(String name) {
        // Names are compared ignoring case, so this may return several definitions, or none.
        return store().getDefinitions().stream().filter(d -> d.getName().equalsIgnoreCase(name)).collect(Collectors.toList());
    }

    public static boolean deleteConnection(String name) {
        try {
            return store().delete(name);
        } catch (IOException e) {
            // A store I/O failure reports false, which callers cannot tell from a false given by
            // the store itself.
            return false;
        }
    }
}
