package oracle.dbtools.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Runs queries on one connection, with named ({@code :name}) or positional binds. A returned
 * ResultSet closes its statement when it is closed.
 */
public class DBUtil {

    private final Connection conn;

    private DBUtil(Connection conn) {
        this.conn = conn;
    }

    public static DBUtil getInstance(Connection conn) {
        return new DBUtil(conn);
    }

    /** Runs a query whose {@code :name} binds take their values from the map (may be null). */
    public ResultSet executeOracleQuery(String sql, Map<String, ?> binds) throws SQLException {
        List<String> names = new ArrayList<>();
        String jdbc = toJdbc(sql, names);
        List<Object> values = new ArrayList<>();
        for (String name : names) {
            values.add(binds == null ? null : binds.get(name));
        }
        return executeQuery(jdbc, values);
    }

    /** Runs a query whose {@code ?} binds take the values in order. */
    public ResultSet executeQuery(String sql, List<?> binds) throws SQLException {
        PreparedStatement ps = conn.prepareStatement(sql);
        try {
            for (int i = 0; binds != null && i < binds.size(); i++) {
                ps.setObject(i + 1, binds.get(i));
            }
            ResultSet rs = ps.executeQuery();
            ps.closeOnCompletion();
            return rs;
        } catch (SQLException e) {
            ps.close();
            throw e;
        }
    }

    /** The first column of the first row, or null when there is no row. */
    public String executeReturnOneCol(String sql, Map<String, ?> binds) throws SQLException {
        try (ResultSet rs = executeOracleQuery(sql, binds)) {
            return rs.next() ? rs.getString(1) : null;
        }
    }

    /**
     * The statement with each {@code :name} bind outside quotes and comments replaced by
     * {@code ?}; the names (without the colon) are added to {@code names} in order.
     */
    public static String toJdbc(String sql, List<String> names) {
        StringBuilder out = new StringBuilder();
        int i = 0;
        int n = sql.length();
        while (i < n) {
            char c = sql.charAt(i);
            int end = i + 1;
            if (c == '\'' || c == '"') {
                end = sql.indexOf(c, i + 1);
                end = end < 0 ? n : end + 1;
            } else if (c == '-' && sql.startsWith("--", i)) {
                end = sql.indexOf('\n', i);
                end = end < 0 ? n : end;
            } else if (c == '/' && sql.startsWith("/*", i)) {
                end = sql.indexOf("*/", i + 2);
                end = end < 0 ? n : end + 2;
            } else if (c == ':' && i + 1 < n && (Character.isLetterOrDigit(sql.charAt(i + 1)) || sql.charAt(i + 1) == '_')
                    && (i == 0 || sql.charAt(i - 1) != ':')) {
                while (end < n && (Character.isLetterOrDigit(sql.charAt(end)) || "_$#".indexOf(sql.charAt(end)) >= 0)) {
                    end++;
                }
                names.add(sql.substring(i + 1, end));
                out.append('?');
                i = end;
                continue;
            }
            out.append(sql, i, end);
            i = end;
        }
        return out.toString();
    }
}
