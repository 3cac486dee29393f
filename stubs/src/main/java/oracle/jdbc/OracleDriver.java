/*
 * Stand-in for the Oracle JDBC thin driver and the Oracle database (neither can be had here).
 * It takes jdbc:oracle:thin: URLs (user/password@host:port/service, @host:port:SID,
 * @//host:port/service, @host/service, @host, a (DESCRIPTION=...) descriptor) and hands each
 * service (or SID) on to one H2 file database in Oracle mode, in the folder that the environment
 * variable ORACLE_STANDIN_HOME or the system property oracle.standin.home names (default
 * ~/.oracle_standin). Host and port reach nothing. The database is created on first use with the
 * admin users SYS and SYSTEM (password "oracle"), and the dictionary script
 * oracle/jdbc/standin/dictionary.sql is run whenever it has changed. An Oracle user is an H2 user
 * and a schema of the same name, made current when the user connects.
 */
package oracle.jdbc;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.HexFormat;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.jdbc.standin.Standin;

public class OracleDriver implements Driver {

    private static final String PREFIX = "jdbc:oracle:thin:";
    public static final String ADMIN_PASSWORD = "oracle";
    private static final String DEFAULT_SERVICE = "orcl";
    private static final String SCRIPT = "oracle/jdbc/standin/dictionary.sql";
    private static final Pattern DESCRIPTOR = Pattern.compile("\\((?:SERVICE_NAME|SID)\\s*=\\s*([^)\\s]+)\\)",
            Pattern.CASE_INSENSITIVE);
    /** H2 keywords that are plain names in Oracle, such as v$parameter's VALUE column. */
    private static final String NON_KEYWORDS = "VALUE";
    private static final Set<String> READY = ConcurrentHashMap.newKeySet();

    static {
        try {
            DriverManager.registerDriver(new OracleDriver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    /** The folder of the stand-in's databases. */
    private static Path home() {
        String home = System.getProperty("oracle.standin.home", System.getenv("ORACLE_STANDIN_HOME"));
        return home != null && !home.isBlank() ? Path.of(home)
                : Path.of(System.getProperty("user.home"), ".oracle_standin");
    }

    /** The service name (or SID) that a thin URL names, lower-cased; the default one when none. */
    private static String serviceOf(String url) {
        String spec = url.substring(PREFIX.length());
        int at = spec.indexOf('@');
        spec = at >= 0 ? spec.substring(at + 1) : spec;
        if (spec.trim().startsWith("(")) {
            Matcher m = DESCRIPTOR.matcher(spec);
            return m.find() ? m.group(1).toLowerCase(Locale.ROOT) : DEFAULT_SERVICE;
        }
        spec = spec.replaceFirst("^//", "").replaceFirst("\\?.*$", "");
        int slash = spec.indexOf('/');
        String service;
        if (slash >= 0) {
            service = spec.substring(slash + 1).split("[/:]")[0];
        } else {
            String[] parts = spec.split(":");
            service = parts.length == 3 ? parts[2] : "";
        }
        return service.isBlank() ? DEFAULT_SERVICE : service.toLowerCase(Locale.ROOT);
    }

    @Override
    public boolean acceptsURL(String url) {
        return url != null && url.startsWith(PREFIX);
    }

    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url)) {
            return null;
        }
        Properties props = new Properties();
        if (info != null) {
            props.putAll(info);
        }
        String spec = url.substring(PREFIX.length());
        int at = spec.indexOf('@');
        if (at > 0 && !spec.startsWith("(")) {
            String[] userPassword = spec.substring(0, at).split("/", 2);
            props.putIfAbsent("user", userPassword[0]);
            if (userPassword.length > 1) {
                props.putIfAbsent("password", userPassword[1]);
            }
        }
        String user = props.getProperty("user");
        if (user == null || user.isBlank()) {
            throw logonDenied();
        }
        String h2Url = "jdbc:h2:file:" + home().resolve(serviceOf(url).replaceAll("[^a-z0-9_.-]", "_"))
                + ";MODE=Oracle;AUTO_SERVER=TRUE;AUTO_RECONNECT=TRUE";
        prepare(h2Url);
        Properties h2Props = new Properties();
        h2Props.setProperty("user", user);
        h2Props.setProperty("password", props.getProperty("password", ""));
        Connection conn;
        try {
            conn = new org.h2.Driver().connect(h2Url, h2Props);
        } catch (SQLException e) {
            throw e.getErrorCode() == 28000 ? logonDenied() : e;
        }
        String schema = conn.getMetaData().getUserName();
        try (PreparedStatement ps = conn.prepareStatement(
                "select count(*) from information_schema.schemata where schema_name = ?")) {
            ps.setString(1, schema);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next() && rs.getInt(1) > 0) {
                    conn.setSchema(schema);
                }
            }
        }
        try (Statement s = conn.createStatement()) {
            s.execute("SET SCHEMA_SEARCH_PATH PUBLIC");
            s.execute("SET NON_KEYWORDS " + NON_KEYWORDS);
        }
        return Standin.wrap(conn, url);
    }

    private static SQLException logonDenied() {
        return new SQLException("ORA-01017: invalid username/password; logon denied", "72000", 1017);
    }

    /** Creates the database on first use and runs the dictionary script when it has changed. */
    private static synchronized void prepare(String h2Url) throws SQLException {
        if (READY.contains(h2Url)) {
            return;
        }
        String hash;
        try (InputStream in = OracleDriver.class.getClassLoader().getResourceAsStream(SCRIPT)) {
            hash = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(in.readAllBytes()));
        } catch (IOException | java.security.NoSuchAlgorithmException e) {
            throw new SQLException("Cannot read " + SCRIPT, e);
        }
        new File(home().toString()).mkdirs();
        Properties admin = new Properties();
        admin.setProperty("user", "SYS");
        admin.setProperty("password", ADMIN_PASSWORD);
        try (Connection c = new org.h2.Driver().connect(h2Url, admin); Statement s = c.createStatement()) {
            s.execute("SET NON_KEYWORDS " + NON_KEYWORDS);
            s.execute("CREATE TABLE IF NOT EXISTS PUBLIC.STANDIN$SCRIPT(HASH VARCHAR(64))");
            boolean current;
            try (PreparedStatement ps = c.prepareStatement("select count(*) from PUBLIC.STANDIN$SCRIPT where hash = ?")) {
                ps.setString(1, hash);
                try (ResultSet rs = ps.executeQuery()) {
                    current = rs.next() && rs.getInt(1) > 0;
                }
            }
            if (!current) {
                s.execute("RUNSCRIPT FROM 'classpath:/" + SCRIPT + "'");
                s.execute("DELETE FROM PUBLIC.STANDIN$SCRIPT");
                try (PreparedStatement ps = c.prepareStatement("INSERT INTO PUBLIC.STANDIN$SCRIPT VALUES (?)")) {
                    ps.setString(1, hash);
                    ps.executeUpdate();
                }
            }
        }
        READY.add(h2Url);
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    @Override
    public int getMajorVersion() {
        return Standin.MAJOR_VERSION;
    }

    @Override
    public int getMinorVersion() {
        return 0;
    }

    @Override
    public boolean jdbcCompliant() {
        return false;
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }
}
