/*
 * Part of the stand-in for the Oracle database (see oracle.jdbc.OracleDriver): wraps an H2
 * connection so that it answers as the Oracle one would. Oracle user statements (CREATE, ALTER
 * and DROP USER) become H2 users with a schema of the same name; an anonymous block made of bind
 * assignments (begin :x := expr; ... end;) is evaluated one expression at a time; a procedure or
 * function that CREATE [OR REPLACE] makes is kept as source text in PUBLIC.STANDIN$SOURCE, not run,
 * and DROP removes it; the metadata gives the thin URL and an Oracle product name and version.
 */
package oracle.jdbc.standin;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Unlike the Oracle driver, no Oracle server is reached: each call goes to the wrapped H2 object
 * after its statement text is translated, and the statements, result sets and metadata it returns
 * are wrapped again the same way.
 */
public final class Standin implements InvocationHandler {

    public static final int MAJOR_VERSION = 23;
    private static final String VERSION = "23.0.0.0.0";

    private static final String NAME = "(\"[^\"]+\"|[\\w$#]+)";
    private static final Pattern CREATE_USER = Pattern.compile(
            "(?is)\\s*create\\s+user\\s+" + NAME + "\\s+identified\\s+by\\s+" + NAME + ".*");
    private static final Pattern ALTER_USER = Pattern.compile(
            "(?is)\\s*alter\\s+user\\s+" + NAME + "\\s+identified\\s+by\\s+" + NAME + ".*");
    private static final Pattern DROP_USER = Pattern.compile("(?is)\\s*drop\\s+user\\s+" + NAME + "(\\s+cascade)?\\s*;?\\s*");
    private static final Pattern BLOCK = Pattern.compile("(?is)\\s*begin\\s+((?:\\?\\s*:=[^;]+;\\s*)+)end\\s*;?\\s*");
    private static final Pattern UNIT = Pattern.compile(
            "(?is)\\s*create\\s+(?:or\\s+replace\\s+)?(procedure|function)\\s+(?:" + NAME + "\\s*\\.\\s*)?" + NAME + "(.*)");
    private static final Pattern DROP_UNIT = Pattern.compile(
            "(?is)\\s*drop\\s+(procedure|function)\\s+(?:" + NAME + "\\s*\\.\\s*)?" + NAME + "\\s*;?\\s*");
    private static final Pattern ASSIGNMENT = Pattern.compile("\\?\\s*:=([^;]+);");

    private final Object target;
    private final Connection conn;
    private final String url;

    private Standin(Object target, Connection conn, String url) {
        this.target = target;
        this.conn = conn;
        this.url = url;
    }

    /** The H2 connection, answering as a connection of the given thin URL. */
    public static Connection wrap(Connection h2, String url) {
        Connection[] holder = new Connection[1];
        InvocationHandler handler = (proxy, m, args) -> new Standin(h2, holder[0], url).invoke(proxy, m, args);
        holder[0] = (Connection) Proxy.newProxyInstance(Standin.class.getClassLoader(),
                new Class<?>[] { Connection.class }, handler);
        return holder[0];
    }

    private static Object proxy(Class<?> type, Object target, Connection conn, String url) {
        return Proxy.newProxyInstance(Standin.class.getClassLoader(), new Class<?>[] { type },
                new Standin(target, conn, url));
    }

    /** The H2 form of an Oracle statement that H2 doesn't take as it is. */
    static String translate(String sql) {
        Matcher m = CREATE_USER.matcher(sql);
        if (m.matches()) {
            // The new user is made an H2 admin with its own schema, so it can work at once,
            // whereas a new Oracle user has no privileges, not even to connect, until they are
            // granted.
            return "CREATE USER " + m.group(1) + " PASSWORD " + literal(m.group(2)) + " ADMIN; CREATE SCHEMA IF NOT EXISTS "
                    + m.group(1) + " AUTHORIZATION " + m.group(1);
        }
        m = ALTER_USER.matcher(sql);
        if (m.matches()) {
            return "ALTER USER " + m.group(1) + " SET PASSWORD " + literal(m.group(2));
        }
        m = DROP_USER.matcher(sql);
        if (m.matches()) {
            // The schema and all its objects are dropped whether or not CASCADE was written; the
            // Oracle database refuses to drop a user who owns objects unless CASCADE is given.
            return "DROP SCHEMA IF EXISTS " + m.group(1) + " CASCADE; DROP USER " + m.group(1);
        }
        return sql;
    }

    private static String literal(String password) {
        return "'" + password.replaceAll("^\"|\"$", "").replace("'", "''") + "'";
    }

    @Override
    public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
        String name = m.getName();
        if (args != null && args.length > 0 && args[0] instanceof String && !name.startsWith("set") && !name.startsWith("get")) {
            args[0] = translate((String) args[0]);
        }
        if (target instanceof DatabaseMetaData) {
            switch (name) {
            case "getURL": return url;
            case "getConnection": return conn;
            case "getDatabaseProductName": return "Oracle";
            case "getDatabaseProductVersion": return "Oracle Database stand-in (H2) Release " + VERSION;
            case "getDatabaseMajorVersion": return MAJOR_VERSION;
            case "getDatabaseMinorVersion": return 0;
            default: break;
            }
        }
        if (name.equals("getConnection") && target instanceof Statement) {
            return conn;
        }
        if (name.equals("prepareCall") && BLOCK.matcher((String) args[0]).matches()) {
            return proxy(CallableStatement.class, new Block((String) args[0]), conn, url);
        }
        if (name.equals("prepareStatement")) {
            PreparedStatement unit = unit((String) args[0]);
            if (unit != null) {
                return proxy(PreparedStatement.class, unit, conn, url);
            }
        }
        if (target instanceof Block) {
            return ((Block) target).invoke(m, args);
        }
        if (target instanceof ResultSet && name.equals("getString")) {
            // An Oracle NUMBER reads as plain digits without trailing zeros, never as 8E+1.
            Object value = ResultSet.class.getMethod("getObject", m.getParameterTypes()).invoke(target, args);
            if (value instanceof BigDecimal) {
                return ((BigDecimal) value).stripTrailingZeros().toPlainString();
            }
        }
        Object result;
        try {
            result = m.invoke(target, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
        switch (name) {
        case "createStatement": return proxy(Statement.class, result, conn, url);
        case "prepareStatement": return proxy(PreparedStatement.class, result, conn, url);
        case "prepareCall": return proxy(CallableStatement.class, result, conn, url);
        case "executeQuery": case "getResultSet": return result == null ? null : proxy(ResultSet.class, result, conn, url);
        case "getMetaData": return result instanceof DatabaseMetaData ? proxy(DatabaseMetaData.class, result, conn, url) : result;
        default: return result;
        }
    }

    /** The statement that keeps (or removes) the source of a CREATE (or DROP) PROCEDURE or FUNCTION; null for others. */
    private PreparedStatement unit(String sql) throws SQLException {
        Matcher m = UNIT.matcher(sql);
        boolean create = m.matches();
        if (!create && !(m = DROP_UNIT.matcher(sql)).matches()) {
            return null;
        }
        PreparedStatement ps = ((Connection) target).prepareStatement(create
                ? "MERGE INTO PUBLIC.STANDIN$SOURCE KEY(OWNER, NAME) VALUES (COALESCE(?, CURRENT_SCHEMA), ?, ?, ?)"
                : "DELETE FROM PUBLIC.STANDIN$SOURCE WHERE OWNER = COALESCE(?, CURRENT_SCHEMA) AND NAME = ?");
        for (int i = 2; i <= 3; i++) {
            String n = m.group(i);
            ps.setString(i - 1, n == null ? null : n.startsWith("\"") ? n.replace("\"", "") : n.toUpperCase());
        }
        if (create) {
            ps.setString(3, m.group(1).toUpperCase());
            // MERGE replaces kept source even when OR REPLACE was not written, where the Oracle
            // database would refuse a name that is already in use.
            ps.setString(4, m.group(4));
        }
        return ps;
    }

    /** An anonymous block of bind assignments: each expression is selected in turn, in order. */
    private final class Block {
        private final List<String> expressions = new ArrayList<>();
        private final List<Integer> targets = new ArrayList<>();
        private final Map<Integer, Object> values = new HashMap<>();
        private int updateCount = -1;

        Block(String sql) {
            Matcher m = ASSIGNMENT.matcher(sql);
            int index = 1;
            while (m.find()) {
                targets.add(index);
                expressions.add(m.group(1).trim());
                index += 1 + m.group(1).chars().filter(c -> c == '?').count();
            }
        }

        Object invoke(Method m, Object[] args) throws SQLException {
            String name = m.getName();
            if (name.startsWith("set") && args != null && args.length >= 2 && args[0] instanceof Integer) {
                values.put((Integer) args[0], name.equals("setNull") ? null : args[1]);
                return null;
            }
            if (name.startsWith("get") && args != null && args.length == 1 && args[0] instanceof Integer) {
                Object v = values.get(args[0]);
                return name.equals("getString") ? (v == null ? null : v.toString()) : name.equals("getObject") ? v : cast(m, v);
            }
            switch (name) {
            case "execute": run(); return false;
            case "executeUpdate": run(); return 0;
            case "getUpdateCount": return updateCount;
            case "getResultSet": return null;
            case "getMoreResults": return false;
            case "getConnection": return conn;
            case "isClosed": return false;
            // This always answers false, even right after a null value was read, unlike the JDBC
            // contract for wasNull.
            case "wasNull": return false;
            // Calls not handled above, such as registerOutParameter, clearParameters or close, are
            // ignored here and give false, 0 or null, so out parameters need no registration as
            // they would with the Oracle driver.
            default: return m.getReturnType() == boolean.class ? false : m.getReturnType() == int.class ? 0 : null;
            }
        }

        private Object cast(Method m, Object v) {
            if (v instanceof Number && m.getReturnType() == int.class) return ((Number) v).intValue();
            if (v instanceof Number && m.getReturnType() == long.class) return ((Number) v).longValue();
            return v;
        }

        private void run() throws SQLException {
            for (int i = 0; i < expressions.size(); i++) {
                int target = targets.get(i);
                try (PreparedStatement ps = ((Connection) Standin.this.target).prepareStatement(
                        "select " + expressions.get(i) + " from dual")) {
                    for (int p = 1; p <= ps.getParameterMetaData().getParameterCount(); p++) {
                        ps.setObject(p, values.get(target + p));
                    }
                    try (ResultSet rs = ps.executeQuery()) {
                        rs.next();
                        values.put(target, rs.getObject(1));
                    }
                }
            }
            updateCount = 1;
        }
    }
}
