/*
 * Turns a statement's text into a JDBC call. It strips the terminator, then checks that every
 * :name the statement binds is declared in the session's Binds, and runs PL/SQL blocks through a
 * CallableStatement and everything else through a PreparedStatement. Blocks bind each variable as
 * both in and out, and write changed or assigned values back into Binds. Query rows are buffered
 * and printed by print, and other statements get a feedback line built by message. The feedback
 * level read by shows decides whether any feedback line or SQL_ID appears, and SQL errors are
 * written to the context instead of thrown.
 */
package oracle.dbtools.raptor.newscriptrunner.commands.sql;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.dbtools.app.SqlRecognizer;
import oracle.dbtools.db.DBUtil;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;

/**
 * Runs a SQL statement or PL/SQL block on the current connection, with the session's bind
 * variables, and prints its rows (in columns, or as CSV when the sqlformat property is csv), its
 * feedback line (following SET FEEDBACK) or its error.
 */
public final class SqlExecution {

    /** The context property naming the format of rows: csv, or plain columns when unset. */
    private static final String SQLFORMAT = "sqlformat";

    /**
     * Special values of ctx.getFeedback() as read by shows; any other value is a row threshold
     * that counts are compared against.
     */
    private static final int FEEDBACK_ON = -1;
    private static final int FEEDBACK_OFF = -2;
    private static final int FEEDBACK_ONLY = -3;
    /** White space and comments between the words of a statement. */
    private static final String GAP = "(?:\\s|/\\*.*?\\*/|--[^\\n]*)+";
    /**
     * Group 1 is the verb, group 2 the object type word (after an optional OR REPLACE and one
     * modifier), group 3 the optional name, quoted or dotted; for example "create or replace view
     * hr.emp_v as select 1 from dual" gives create, view and hr.emp_v.
     */
    private static final Pattern DDL = Pattern.compile("(?is)(create|alter|drop|truncate)" + GAP + "(?:or" + GAP + "replace" + GAP
            + ")?(?:(?:global" + GAP + "temporary|unique|public|bitmap)" + GAP + ")?(\\w+)" + GAP + "(\"[^\"]+\"|[\\w$#.]+)?.*");
    /**
     * The 32 digit characters of a SQL_ID, indexed by a 5-bit value.
     */
    private static final String SQL_ID_DIGITS = "0123456789abcdfghjkmnpqrstuvwxyz";
    /**
     * Only text starting with the whole word DECLARE or BEGIN goes through prepareCall; EXEC's
     * wrapped text qualifies because it begins with begin.
     */
    private static final Pattern BLOCK = Pattern.compile("(?is)(declare|begin)\\b.*");
    /** A bind position of a block, and whether it is assigned to. */
    private static final Pattern ASSIGNED = Pattern.compile("\\?(\\s*:=)?");

    private SqlExecution() {
    }

    /** The statement without its terminator: a final "/" line, or the ";" of a SQL statement. */
    private static String stripTerminator(String text) {
        String sql = text.trim();
        // A "/" counts as a terminator only when it is the whole text or stands alone after a
        // newline, so "select 1 from dual\n/" becomes "select 1 from dual" while a slash ending a
        // line of code stays.
        if (sql.endsWith("/") && (sql.length() == 1 || sql.charAt(sql.length() - 2) == '\n')) {
            sql = sql.substring(0, sql.length() - 1).trim();
        }
        // PL/SQL keeps its ";" since it ends the block's last statement, such as END;, and only
        // other SQL loses it.
        if (!SqlRecognizer.isPlsql(sql) && sql.endsWith(";")) {
            sql = sql.substring(0, sql.length() - 1).trim();
        }
        return sql;
    }

    /** Runs the statement text (terminator allowed); errors are printed, not thrown. */
    public static void run(ScriptRunnerContext ctx, Connection conn, String text) {
        String sql = stripTerminator(text);
        if (sql.isEmpty()) {
            return;
        }
        // Tested after the empty check, so a blank statement prints nothing even when not
        // connected.
        if (conn == null) {
            ctx.writeln("SP2-0640: Not connected");
            return;
        }
        Binds binds = Binds.of(ctx);
        List<String> names = new ArrayList<>();
        // names is used as one entry per ? position in order: the loops below bind names.get(i) to
        // position i + 1.
        String jdbc = DBUtil.toJdbc(sql, names);
        // The first undeclared variable aborts the statement before anything runs; this also
        // guards isNumber below, which reads the declared type and would fail on an unknown name.
        for (String name : names) {
            if (!binds.isDeclared(name)) {
                ctx.writeln("SP2-0552: Bind variable \"" + name.toUpperCase(Locale.ROOT) + "\" not declared.");
                return;
            }
        }
        try {
            if (BLOCK.matcher(sql).matches()) {
                try (CallableStatement cs = conn.prepareCall(jdbc)) {
                    List<Object> in = new ArrayList<>();
                    // Every position is both in and out: it is sent the variable's current value
                    // and registered as NUMERIC or VARCHAR from the declared type; in keeps the
                    // sent values to compare after execution.
                    for (int i = 0; i < names.size(); i++) {
                        in.add(binds.get(names.get(i)));
                        cs.setObject(i + 1, in.get(i));
                        cs.registerOutParameter(i + 1, binds.isNumber(names.get(i)) ? Types.NUMERIC : Types.VARCHAR);
                    }
                    cs.execute();
                    // A variable read and assigned has several positions: the positions assigned to
                    // (followed by :=) or changed are written back, in order, so it keeps what the block
                    // assigned to it.
                    Matcher position = ASSIGNED.matcher(jdbc);
                    // The ? matches of jdbc are walked in step with names. For "begin :x := :x +
                    // 1; end;" with x = 1, the first position is assigned and always written back;
                    // the second is written only if it comes back different from the 1 sent. When
                    // several positions of one variable are written, the later one wins.
                    for (int i = 0; i < names.size() && position.find(); i++) {
                        if (position.group(1) != null || !Objects.equals(in.get(i), cs.getObject(i + 1))) {
                            binds.set(names.get(i), cs.getObject(i + 1));
                        }
                    }
                }
                // Rows -1 makes a block's message pass every threshold; only OFF hides it.
                feedback(ctx, -1, "PL/SQL procedure successfully completed.", sql);
                return;
            }
            try (PreparedStatement ps = conn.prepareStatement(jdbc)) {
                for (int i = 0; i < names.size(); i++) {
                    ps.setObject(i + 1, binds.get(names.get(i)));
                }
                // True means a result set (a query); otherwise the update count decides both
                // whether feedback shows and, through message, its wording.
                if (ps.execute()) {
                    try (ResultSet rs = ps.getResultSet()) {
                        print(ctx, rs, sql);
                    }
                } else {
                    feedback(ctx, ps.getUpdateCount(), message(sql, ps.getUpdateCount()), sql);
                }
            }
        } catch (SQLException e) {
            // Only the driver's message is printed; a block that fails never reaches the
            // write-back, so its variables keep their old values.
            ctx.writeln(e.getMessage());
        }
    }

    /**
     * Prints the feedback line when SET FEEDBACK lets a statement of that many rows (-1: not rows) show
     * it, followed by the statement's SQL_ID when SET FEEDBACK SQL_ID is on.
     */
    private static void feedback(ScriptRunnerContext ctx, int rows, String line, String sql) {
        // line is null when message recognizes no verb, so such statements print no feedback.
        if (line != null && shows(ctx, rows)) {
            ctx.writeln(line);
            if (ctx.getFeedbackSQLID()) {
                ctx.writeln("SQL_ID: " + sqlId(sql));
            }
        }
    }

    /**
     * The SQL_ID of a statement's text: the last 8 bytes of the MD5 digest of the text and a 0x00
     * byte, read as two little-endian 32-bit words, make a number written in 13 base-32 digits.
     */
    private static String sqlId(String sql) {
        byte[] digest;
        try {
            // The text plus a trailing NUL character is hashed as UTF-8.
            digest = MessageDigest.getInstance("MD5").digest((sql + '\0').getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        ByteBuffer words = ByteBuffer.wrap(digest, 8, 8).order(ByteOrder.LITTLE_ENDIAN);
        // Bytes 8 to 15 of the 16-byte digest are read as two little-endian ints: the first gives
        // the high 32 bits, the second the low, each masked so it is not sign-extended.
        long n = (words.getInt() & 0xffffffffL) << 32 | (words.getInt() & 0xffffffffL);
        StringBuilder id = new StringBuilder();
        // Thirteen 5-bit digits need 65 bits, so the leading digit gets only the top 4 bits of n;
        // digits are taken from the low end and inserted at the front.
        for (int i = 0; i < 13; i++, n >>>= 5) {
            id.insert(0, SQL_ID_DIGITS.charAt((int) (n & 31)));
        }
        return id.toString();
    }

    private static boolean shows(ScriptRunnerContext ctx, int rows) {
        int fb = ctx.getFeedback();
        // OFF hides everything; ON and ONLY show any count; rows < 0 always passes; otherwise,
        // with a threshold of 5, an update of 3 rows shows nothing and one of 5 rows shows its
        // line.
        return fb != FEEDBACK_OFF && (fb == FEEDBACK_ON || fb == FEEDBACK_ONLY || rows < 0 || rows >= fb);
    }

    private static String message(String sql, int count) {
        // Only the first word is checked, so a statement that begins with a comment matches no
        // verb here, fails the DDL pattern too, and gets no message.
        String verb = sql.split("\\s+", 2)[0].toLowerCase(Locale.ROOT);
        String rows = count == 1 ? "1 row " : count + " rows ";
        switch (verb) {
        case "insert": return rows + "inserted.";
        case "update": return rows + "updated.";
        case "delete": return rows + "deleted.";
        case "merge": return rows + "merged.";
        case "grant": return "Grant succeeded.";
        case "revoke": return "Revoke succeeded.";
        case "commit": return "Commit complete.";
        case "rollback": return "Rollback complete.";
        default: break;
        }
        // For DDL the line is built from the match: "create table emp (id number)" gives "Table
        // EMP created.", "drop view v" gives "View V dropped.", and a quoted name keeps its case
        // without its quotes.
        Matcher m = DDL.matcher(sql);
        if (!m.matches()) {
            return null;
        }
        String type = m.group(2).substring(0, 1).toUpperCase(Locale.ROOT) + m.group(2).substring(1).toLowerCase(Locale.ROOT);
        String name = m.group(3) == null ? "" : " " + (m.group(3).startsWith("\"") ? m.group(3).replace("\"", "")
                : m.group(3).toUpperCase(Locale.ROOT));
        verb = m.group(1).toLowerCase(Locale.ROOT);
        // Verbs ending in e add "d." (created, truncated), alter adds "ed.", and drop is spelled
        // out.
        String done = verb.equals("drop") ? "dropped." : verb + (verb.endsWith("e") ? "d." : "ed.");
        return type + name + " " + done;
    }

    private static void print(ScriptRunnerContext ctx, ResultSet rs, String sql) throws SQLException {
        ResultSetMetaData md = rs.getMetaData();
        int n = md.getColumnCount();
        // String.valueOf turns an unset property into "null", which is not csv, so plain columns
        // are the default.
        boolean csv = "csv".equalsIgnoreCase(String.valueOf(ctx.getProperty(SQLFORMAT)));
        // With ONLY, rows are still read so they can be counted, but only the count line is
        // printed.
        boolean only = ctx.getFeedback() == FEEDBACK_ONLY;
        boolean[] numeric = new boolean[n];
        String[] header = new String[n];
        for (int i = 0; i < n; i++) {
            header[i] = md.getColumnLabel(i + 1);
            int type = md.getColumnType(i + 1);
            numeric[i] = type == Types.NUMERIC || type == Types.DECIMAL || type == Types.INTEGER || type == Types.BIGINT
                    || type == Types.SMALLINT || type == Types.TINYINT || type == Types.DOUBLE || type == Types.FLOAT
                    || type == Types.REAL || md.getColumnTypeName(i + 1).equalsIgnoreCase("DECFLOAT");
        }
        // All rows are buffered first, since each column's width depends on its longest value.
        List<String[]> rows = new ArrayList<>();
        while (rs.next()) {
            String[] row = new String[n];
            for (int i = 0; i < n; i++) {
                row[i] = rs.getString(i + 1);
            }
            rows.add(row);
        }
        if (!only && csv) {
            // The header is quoted in full even with no rows; only data lines leave numeric
            // columns unquoted.
            ctx.writeln(csvLine(header, new boolean[n]));
            rows.forEach(row -> ctx.writeln(csvLine(row, numeric)));
        } else if (!only && !rows.isEmpty()) {
            int[] width = new int[n];
            for (int i = 0; i < n; i++) {
                // Width is the longest of the label and every value; a null counts as 0 wide and
                // prints as blank.
                width[i] = header[i].length();
                for (String[] row : rows) {
                    width[i] = Math.max(width[i], row[i] == null ? 0 : row[i].length());
                }
            }
            ctx.writeln(columns(header, width, numeric));
            String[] dashes = new String[n];
            for (int i = 0; i < n; i++) {
                dashes[i] = "-".repeat(width[i]);
            }
            ctx.writeln(columns(dashes, width, new boolean[n]));
            rows.forEach(row -> ctx.writeln(columns(row, width, numeric)));
        }
        int count = rows.size();
        // Zero rows is passed as -1, so "no rows selected" shows at every level but OFF, except in
        // CSV, which prints no line for zero rows; a blank line separates printed rows from the
        // count.
        if (shows(ctx, count == 0 ? -1 : count) && (count > 0 || !csv)) {
            if (!only && count > 0) {
                ctx.writeln("");
            }
            feedback(ctx, -1, count == 0 ? "no rows selected" : count == 1 ? "1 row selected." : count + " rows selected.", sql);
        }
    }

    private static String columns(String[] values, int[] width, boolean[] right) {
        StringBuilder line = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            String v = values[i] == null ? "" : values[i];
            // Numeric columns are right-aligned by putting the padding first; stripTrailing drops
            // the padding of the last column.
            String pad = " ".repeat(width[i] - v.length());
            line.append(i > 0 ? " " : "").append(right[i] ? pad + v : v + pad);
        }
        return line.toString().stripTrailing();
    }

    private static String csvLine(String[] values, boolean[] numeric) {
        StringBuilder line = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            String v = values[i];
            // Non-numeric values are quoted with inner quotes doubled (a"b becomes "a""b"); a null
            // is an empty, unquoted field.
            line.append(i > 0 ? "," : "").append(v == null ? "" : numeric[i] ? v : "\"" + v.replace("\"", "\"\"") + "\"");
        }
        return line.toString();
    }
}
