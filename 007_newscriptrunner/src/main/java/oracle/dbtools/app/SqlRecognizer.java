package oracle.dbtools.app;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Reads SQL text: splits a script into its statements and masks the passwords in a command.
 */
public class SqlRecognizer {

    private static final Pattern PLSQL_START = Pattern.compile(
            "(?is)(declare|begin|create\\s+(or\\s+replace\\s+)?(editionable\\s+|noneditionable\\s+)?"
                    + "(function|procedure|package|trigger|type)|with\\s+(function|procedure))\\b.*");
    private static final Pattern CONNECT_PASSWORD = Pattern.compile("(?i)\\b(conn(?:ect)?\\s+(?:-\\S+\\s+\\S+\\s+)*[^/\\s]+/)(\"[^\"]*\"|[^@\\s;]+)");
    private static final Pattern IDENTIFIED_BY = Pattern.compile("(?i)\\b(identified\\s+by\\s+)(\"[^\"]*\"|[^\\s;]+)");
    private static final String MASK = "*****";

    protected final String sql;

    public SqlRecognizer(String sql) {
        this.sql = sql;
    }

    /** The text with the passwords of CONNECT and IDENTIFIED BY clauses masked. */
    public static String reductPwd(String text) {
        if (text == null) {
            return null;
        }
        String masked = CONNECT_PASSWORD.matcher(text).replaceAll("$1" + MASK);
        return IDENTIFIED_BY.matcher(masked).replaceAll("$1" + MASK);
    }

    /** Whether the statement is a PL/SQL block or unit, ended only by a line holding "/". */
    public static boolean isPlsql(String statement) {
        return PLSQL_START.matcher(statement.trim()).matches();
    }

    /**
     * The statements of a script, in order, each with its terminator: a SQL statement ends at a
     * ";" outside quotes and comments, a PL/SQL block at a line holding only "/".
     */
    public static List<String> getStatements(String script) {
        List<String> statements = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        for (String line : script.split("\r?\n", -1)) {
            if (current.toString().isBlank() && line.isBlank()) {
                continue;
            }
            if (line.trim().equals("/")) {
                if (!current.toString().isBlank()) {
                    statements.add(current.append(line.trim()).toString().trim());
                }
                current.setLength(0);
                continue;
            }
            current.append(line).append('\n');
            if (!isPlsql(current.toString()) && endsWithTerminator(current.toString())) {
                statements.add(current.toString().trim());
                current.setLength(0);
            }
        }
        if (!current.toString().isBlank()) {
            statements.add(current.toString().trim());
        }
        return statements;
    }

    /** Whether the text ends with a ";" that is outside quotes and comments. */
    public static boolean endsWithTerminator(String text) {
        boolean last = false;
        int i = 0;
        int n = text.length();
        while (i < n) {
            char c = text.charAt(i);
            int end = i + 1;
            if (c == '\'' || c == '"') {
                end = text.indexOf(c, i + 1);
                if (end < 0) {
                    return false;
                }
                end++;
            } else if (c == '-' && text.startsWith("--", i)) {
                end = text.indexOf('\n', i);
                end = end < 0 ? n : end;
            } else if (c == '/' && text.startsWith("/*", i)) {
                end = text.indexOf("*/", i + 2);
                if (end < 0) {
                    return false;
                }
                end += 2;
            }
            if (!Character.isWhitespace(c) && !(c == '-' && text.startsWith("--", i)) && !(c == '/' && text.startsWith("/*", i))) {
                last = c == ';';
            }
            i = end;
        }
        return last;
    }
}
