package oracle.arbori.util;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fits a dictionary query to what the connected user can see: each DBA_ view that the user can
 * not query is read through its ALL_ view instead.
 */
public class DictionaryViews {

    private static final Pattern DBA_VIEW = Pattern.compile("(?i)\\b(sys\\.)?dba_(\\w+)");

    private final Connection conn;

    public DictionaryViews(Connection conn) {
        this.conn = conn;
    }

    public String translate(String query) {
        Matcher m = DBA_VIEW.matcher(query);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            String view = m.group();
            m.appendReplacement(sb, Matcher.quoteReplacement(canRead(view) ? view : (m.group(1) == null ? "" : m.group(1)) + "all_" + m.group(2)));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    private boolean canRead(String view) {
        try (Statement s = conn.createStatement()) {
            s.executeQuery("select 1 from " + view + " where 1=0").close();
            return true;
        } catch (SQLException e) {
            return false;
        }
    }
}
