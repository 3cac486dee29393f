/*
 * Handles CONNECT. FORM splits the command into an optional -name or -save flag with its argument,
 * and the connect text. With -name, the saved connection is opened from the default store.
 * Otherwise an OracleConnector parses the text and connects, and -save stores the identifier,
 * user, password and role. Only after a new connection exists are the old ones dropped through
 * DisconnectCommand.disconnect, and the new one installed in the context, the store bridge and the
 * ConnectionContext.
 */
package oracle.dbtools.raptor.newscriptrunner.commands.connect;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Objects;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.dbtools.core.connections.util.ConnectionsSupport;
import oracle.dbtools.db.ConnectionDetails;
import oracle.dbtools.db.ConnectionStoreBridge;
import oracle.dbtools.raptor.newscriptrunner.CommandListener;
import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.SQLCommand;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.commands.connector.NamedConnectionProperty;
import oracle.dbtools.raptor.newscriptrunner.commands.connector.NamedConnectionsConnectorType;
import oracle.dbtools.raptor.newscriptrunner.commands.connector.OracleConnector;

/**
 * CONN[ECT] [-save NAME] user/password@connect_identifier [AS role] connects in the standard
 * form (an EZConnect identifier, a tnsnames.ora alias or a full JDBC URL), saving the connection
 * under NAME with its connect identifier as given when asked; CONN[ECT] -name NAME opens a saved
 * connection. On failure the database's error is printed and the current connection stays.
 */
public class ConnectCommand extends CommandListener {

    /**
     * Case-insensitive, and dots match newlines. Group 1 is name or save, group 2 its argument,
     * and group 3 the rest. Example: "conn -save dev scott/tiger@db" gives "save", "dev" and
     * "scott/tiger@db".
     */
    private static final Pattern FORM = Pattern.compile("(?is)conn(?:ect)?(?:\\s+-(name|save)\\s+(\\S+))?(?:\\s+(.*))?");

    @Override
    public boolean handleEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
        Matcher m = FORM.matcher(cmd.getSql().trim());
        // Reports the command as not handled when it is not a CONNECT.
        if (!m.matches()) {
            return false;
        }
        boolean named = "name".equalsIgnoreCase(m.group(1));
        // With no connect text, the connector is given "" instead of null.
        String spec = m.group(3) == null ? "" : m.group(3).trim();
        Connection newConn;
        String url;
        try {
            if (named) {
                newConn = ConnectionsSupport.ofDefaultStore().openConnection(m.group(2));
                // A named connection has no connector, so its URL comes from the connection's
                // metadata.
                url = newConn.getMetaData().getURL();
            } else {
                OracleConnector connector = new OracleConnector(new ConnectorArgs(ctx, spec));
                newConn = connector.connect();
                url = connector.getURL();
                // In this branch a non-null group 1 can only be "save".
                if (m.group(1) != null) {
                    Properties p = connector.getConnectionProperties();
                    // The identifier is stored as typed, or the URL when no @ part was given. A
                    // missing password is stored as an empty one.
                    ConnectionsSupport.ofDefaultStore().save(m.group(2),
                            Objects.requireNonNullElse(connector.getConnectIdentifier(), url), p.getProperty("user"),
                            p.getProperty("password", "").toCharArray(), p.getProperty("internal_logon"));
                }
            }
        } catch (SQLException | IOException | IllegalArgumentException e) {
            // Prints the error and still reports the command as handled. Nothing has been
            // disconnected yet, so the old connection stays current.
            ctx.writeln(e.getMessage());
            return true;
        }
        // Must come before the lines below, because disconnect clears cli.conn.name and the
        // ConnectionContext that they then fill.
        DisconnectCommand.disconnect(ctx);
        ctx.setCurrentConnection(newConn);
        ctx.setBaseConnection(newConn);
        ConnectionDetails details = new ConnectionDetails(url);
        details.setConn(newConn);
        ConnectionStoreBridge.getBridge(ctx).addConnection(details);
        ctx.putProperty("cli.conn.name", url);
        ConnectionContext connectionContext = ConnectionContext.of(ctx);
        // A named connection keeps an empty spec, because its details live in the saved entry.
        connectionContext.setCurrentConnectionSpec(named ? "" : spec);
        connectionContext.setCurrentCommand(new SQLCommand(cmd.getSql()));
        if (named) {
            connectionContext.setCurrentConnectorType(new NamedConnectionsConnectorType());
            connectionContext.getCurrentPropertyValues().setValueOf(NamedConnectionProperty.NAME, m.group(2));
        }
        ctx.writeln("Connected.");
        return true;
    }
}
