package oracle.dbtools.app;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import oracle.dbtools.parser.LexerToken;
import oracle.dbtools.parser.ParseNode;
import oracle.dbtools.parser.plsql.ParsedSql;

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
    private static boolean endsWithTerminator(String text) {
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

    /**
     * The names of the objects the statements create, alter or drop, without their schema: a
     * quoted name as written, an unquoted one in upper case.
     */
    public List<String> getObjectNames() {
        List<String> names = new ArrayList<>();
        ParsedSql parsed = new ParsedSql(sql);
        for (ParseNode stmt : parsed.statements()) {
            String kind = stmt.getSymbols().stream().filter(k -> k.matches("(create|alter|drop)_\\w+")).findFirst().orElse(null);
            if (kind != null) {
                String[] words = kind.substring(kind.indexOf('_') + 1).split("_");
                int i = stmt.from;
                for (String word : words) {
                    while (i < stmt.to && !parsed.getTokens().get(i).text.equalsIgnoreCase(word)) i++;
                    i++;
                }
                if (i < stmt.to && parsed.getTokens().get(i).text.equalsIgnoreCase("body")) {
                    i++;
                }
                String name = nameAt(parsed, i, stmt.to);
                if (name != null) {
                    names.add(name);
                }
            }
        }
        return names;
    }

    /**
     * The tables the statements are about beside their own object: the master table of a
     * materialized view log (ON table) and the tables of foreign keys (REFERENCES table).
     */
    public List<String> getReferencedTypes() {
        List<String> names = new ArrayList<>();
        ParsedSql parsed = new ParsedSql(sql);
        for (ParseNode stmt : parsed.statements()) {
            boolean mvLog = stmt.contains("create_materialized_view_log");
            for (int i = stmt.from; i < stmt.to; i++) {
                String word = parsed.getTokens().get(i).text;
                if ((mvLog && word.equalsIgnoreCase("on")) || word.equalsIgnoreCase("references")) {
                    String name = nameAt(parsed, i + 1, stmt.to);
                    if (name != null && !names.contains(name)) {
                        names.add(name);
                    }
                    if (mvLog) {
                        break;
                    }
                }
            }
        }
        return names;
    }

    /** The (schema-qualified) name at token i: its last part. */
    private static String nameAt(ParsedSql parsed, int i, int to) {
        String name = null;
        List<LexerToken> tokens = parsed.getTokens();
        while (i < to && (tokens.get(i).kind == LexerToken.Kind.WORD || tokens.get(i).kind == LexerToken.Kind.QUOTED)) {
            LexerToken t = tokens.get(i);
            name = t.kind == LexerToken.Kind.QUOTED ? t.text.substring(1, t.text.length() - 1) : t.text.toUpperCase();
            if (i + 1 < to && tokens.get(i + 1).text.equals(".")) {
                i += 2;
            } else {
                break;
            }
        }
        return name;
    }
}
