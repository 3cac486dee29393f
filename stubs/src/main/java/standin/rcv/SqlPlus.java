/*
 * Stand-in for SQL*Plus of an Oracle home (stubs/bin/sqlplus runs it): `sqlplus [-S] [-L] / as
 * sysdba [@script]` runs the script (or standard input) on the database stand-in's database of
 * ORACLE_SID as SYS. It keeps the SQL*Plus commands the rcv scripts use: ACCEPT (the next line of
 * standard input), &name substitution, COLUMN c NEW_VALUE v, WHENEVER SQLERROR EXIT, SET, PROMPT
 * and EXIT. Rows print one a line, columns separated by a space; errors print as ERROR: ORA-...
 */
package standin.rcv;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.jdbc.OracleDriver;

public final class SqlPlus {
    private static final Pattern VARIABLE = Pattern.compile("&&?(\\w+)\\.?");

    private SqlPlus() {
    }

    public static void main(String[] args) throws Exception {
        BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String script = null;
        for (String arg : args) {
            if (arg.startsWith("@")) {
                script = new String(Files.readAllBytes(Paths.get(arg.substring(1))), StandardCharsets.UTF_8);
            }
        }
        BufferedReader lines = script == null ? stdin : new BufferedReader(new java.io.StringReader(script));
        String sid = System.getenv("ORACLE_SID");
        try (Connection conn = DriverManager.getConnection("jdbc:oracle:thin:@//localhost/" + sid, "SYS", OracleDriver.ADMIN_PASSWORD)) {
            System.exit(run(conn, lines, stdin));
        } catch (SQLException e) {
            System.out.println("ERROR: " + e.getMessage());
            System.exit(1);
        }
    }

    static int run(Connection conn, BufferedReader lines, BufferedReader stdin) throws Exception {
        Map<String, String> vars = new HashMap<>();
        Map<String, String> newValues = new HashMap<>();
        boolean exitOnError = false;
        StringBuilder statement = new StringBuilder();
        boolean block = false;
        String line;
        while ((line = lines.readLine()) != null) {
            String trimmed = line.trim();
            String word = trimmed.isEmpty() ? "" : trimmed.split("\\s+")[0].toLowerCase(Locale.ROOT);
            if (statement.length() == 0 && !block) {
                // PROMPT lines are skipped without printing, unlike SQL*Plus, which displays their
                // text, and SET commands change nothing here.
                if (word.isEmpty() || word.startsWith("--") || word.equals("set") || word.equals("prompt")) {
                    continue;
                } else if (word.equals("exit") || word.equals("quit")) {
                    // EXIT or QUIT returns 0 whatever follows it, unlike SQL*Plus, which exits
                    // with a code or SQL.SQLCODE given after it.
                    return 0;
                } else if (word.equals("whenever")) {
                    exitOnError = trimmed.toLowerCase(Locale.ROOT).matches("whenever\\s+sqlerror\\s+exit.*");
                    continue;
                } else if (word.equals("accept")) {
                    String value = stdin.readLine();
                    vars.put(trimmed.split("\\s+")[1].toLowerCase(Locale.ROOT), value == null ? "" : value);
                    continue;
                } else if (word.equals("column") || word.equals("col")) {
                    Matcher m = Pattern.compile("(?i)col(?:umn)?\\s+(\\w+).*new_value\\s+(\\w+).*").matcher(trimmed);
                    if (m.matches()) {
                        newValues.put(m.group(1).toLowerCase(Locale.ROOT), m.group(2).toLowerCase(Locale.ROOT));
                    }
                    continue;
                }
                block = word.equals("begin") || word.equals("declare");
            }
            if (block && trimmed.equals("/")) {
                block = false;
            } else {
                statement.append(substitute(line, vars)).append('\n');
                if (block || !trimmed.endsWith(";")) {
                    continue;
                }
            }
            String sql = statement.toString().trim();
            statement.setLength(0);
            if (!block && sql.endsWith(";") && !sql.toLowerCase(Locale.ROOT).endsWith("end;")) {
                sql = sql.substring(0, sql.length() - 1);
            }
            try (Statement s = conn.createStatement()) {
                if (s.execute(sql)) {
                    print(s.getResultSet(), vars, newValues);
                }
            } catch (SQLException e) {
                System.out.println("ERROR: " + (e.getMessage().startsWith("ORA-") ? "" : "ORA-00900: ") + e.getMessage());
                if (exitOnError) {
                    return 1;
                }
            }
        }
        return 0;
    }

    private static String substitute(String line, Map<String, String> vars) {
        Matcher m = VARIABLE.matcher(line);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            // An undefined &name becomes empty text, unlike SQL*Plus, which prompts for its value.
            m.appendReplacement(sb, Matcher.quoteReplacement(vars.getOrDefault(m.group(1).toLowerCase(Locale.ROOT), "")));
        }
        return m.appendTail(sb).toString();
    }

    private static void print(ResultSet rs, Map<String, String> vars, Map<String, String> newValues) throws SQLException {
        int columns = rs.getMetaData().getColumnCount();
        while (rs.next()) {
            StringBuilder row = new StringBuilder();
            for (int i = 1; i <= columns; i++) {
                String label = rs.getMetaData().getColumnLabel(i).toLowerCase(Locale.ROOT);
                String value = rs.getString(i);
                if (newValues.containsKey(label)) {
                    vars.put(newValues.get(label), value == null ? "" : value);
                } else {
                    row.append(i > 1 ? " " : "").append(value == null ? "" : value);
                }
            }
            // No column headings or row-count messages are printed, unlike SQL*Plus with its
            // default settings.
            System.out.println(row);
        }
    }
}
