package oracle.dbtools.raptor.newscriptrunner.commands.connector;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.commands.connect.ConnectorArgs;
import oracle.jdbc.datasource.OracleDataSource;

/**
 * Connects from the standard form user[/password][@connect_identifier] [AS role]: splits it into
 * the connection properties and the identifier, which the subclass turns into URLs to try.
 */
public abstract class OracleStandardFormConnector {

    /** The context property that holds the error of the last failed attempt. */
    public static final String LAST_ERROR = "sqldev.last.err.message.forsqlcode";

    private static final Set<String> ROLES = Set.of("SYSDBA", "SYSOPER", "SYSASM", "SYSBACKUP", "SYSDG", "SYSKM", "SYSRAC");
    private static final Pattern AS_ROLE = Pattern.compile("(?is)(.*?)\\s+as\\s+(\\w+)\\s*");

    protected ScriptRunnerContext ctx;
    private final ConnectorArgs args;
    private String url;
    private String connectIdentifier;
    private Properties connectionProperties;

    protected OracleStandardFormConnector(ConnectorArgs args) {
        this.args = args;
        this.ctx = args.getContext();
    }

    /** A connection, or null, and the attempt that made it. */
    public static class ConnectionRec {

        private final Connection conn;
        private final String successfulAttempt;

        public ConnectionRec(Connection conn, String successfulAttempt) {
            this.conn = conn;
            this.successfulAttempt = successfulAttempt;
        }

        public Connection getConnection() {
            return conn;
        }
    }

    protected abstract ConnectionRec createOracleStandardFormConnection(List<String> urlMessage, String connectDB,
            Properties props);

    /**
     * Opens the connection that the connect text names.
     *
     * @throws SQLException with the database's error when no attempt succeeds
     */
    public Connection connect() throws SQLException {
        String spec = args.getSpec() == null ? "" : args.getSpec().trim();
        Properties props = new Properties();
        Matcher m = AS_ROLE.matcher(spec);
        if (m.matches() && isValidRole(m.group(2))) {
            props.setProperty("internal_logon", m.group(2).toLowerCase(Locale.ROOT));
            spec = m.group(1).trim();
        }
        int at = indexOutsideQuotes(spec, '@');
        String credentials = at < 0 ? spec : spec.substring(0, at);
        String connectDB = at < 0 ? null : spec.substring(at + 1).trim();
        int slash = indexOutsideQuotes(credentials, '/');
        String user = unquote(slash < 0 ? credentials : credentials.substring(0, slash));
        if (!user.isEmpty()) {
            props.setProperty("user", user);
        }
        if (slash >= 0) {
            props.setProperty("password", unquote(credentials.substring(slash + 1)));
        }
        ctx.putProperty(LAST_ERROR, null);
        connectIdentifier = connectDB;
        connectionProperties = props;
        ConnectionRec rec = createOracleStandardFormConnection(new ArrayList<>(), connectDB, props);
        if (rec.getConnection() == null) {
            Object error = ctx.getProperty(LAST_ERROR);
            throw new SQLException(error != null ? error.toString() : "Connection failed");
        }
        return rec.getConnection();
    }

    /** The URL of the connection made. */
    public String getURL() {
        return url;
    }

    /** The connect identifier as given (what stands after the @), or null when none was given. */
    public String getConnectIdentifier() {
        return connectIdentifier;
    }

    /** The properties the connection was opened with: user, password, internal_logon (the role). */
    public Properties getConnectionProperties() {
        return connectionProperties;
    }

    private static int indexOutsideQuotes(String s, char c) {
        boolean quoted = false;
        for (int i = 0; i < s.length(); i++) {
            quoted ^= s.charAt(i) == '"';
            if (!quoted && s.charAt(i) == c) {
                return i;
            }
        }
        return -1;
    }

    private static String unquote(String s) {
        String t = s.trim();
        return t.length() > 1 && t.startsWith("\"") && t.endsWith("\"") ? t.substring(1, t.length() - 1) : t;
    }

    /** Whether the name is an administrative role (SYSDBA, SYSOPER, SYSBACKUP and the others). */
    public boolean isValidRole(String role) {
        return role != null && ROLES.contains(role.toUpperCase(Locale.ROOT));
    }

    protected Connection logConnectionURL(List<String> urlMessage, String user, String url, Properties props,
            boolean log) throws SQLException {
        return logConnectionURL(urlMessage, user, url, props, log, false);
    }

    /**
     * Opens the URL through a new data source.
     *
     * @param log   adds the URL to the attempts listed in urlMessage
     * @param local an attempt through the local machine (OCI or bequeath), whose failure is
     *              expected and not kept as the last error
     */
    protected Connection logConnectionURL(List<String> urlMessage, String user, String url, Properties props,
            boolean log, boolean local) throws SQLException {
        if (log) {
            urlMessage.add(url);
        }
        OracleDataSource dataSource = new oracle.jdbc.datasource.impl.OracleDataSource();
        Properties filteredProps = new Properties();
        filteredProps.putAll(props);
        try {
            configureDataSource(dataSource, url, filteredProps);
            Connection conn = dataSource.getConnection();
            this.url = url;
            return conn;
        } catch (SQLException e) {
            if (!local) {
                ctx.putProperty(LAST_ERROR, e.getMessage());
            }
            throw e;
        }
    }

    protected abstract void configureDataSource(OracleDataSource dataSource, String url, Properties props) throws SQLException;
}
