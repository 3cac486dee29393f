/*
 * Builds a shallow tree from the token list. The constructor cuts the tokens into statements and
 * names each by its leading keywords. Parenthesised groups become paren nodes whose children are
 * comma-separated list_item nodes. Leaves carry a keyword symbol, identifier, string_literal or
 * numeric_literal, so callers can test for symbols such as 'PRIMARY' or create_table without a
 * full grammar.
 */
package oracle.dbtools.parser.plsql;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import oracle.dbtools.parser.LexerToken;
import oracle.dbtools.parser.ParseNode;
import oracle.dbtools.parser.Parsed;

/**
 * SQL text parsed into statements and, inside each, nested parenthesised lists: enough structure
 * to find a statement's kind, its keywords and the items of a list such as the columns of a
 * create table. Statements end at ';' or at a '/' alone on its line; PL/SQL units (create
 * procedure, begin … end) only at the '/'. With one statement the root is that statement, else a
 * sql_statements node holding them.
 */
public class ParsedSql extends Parsed {

    /**
     * These words may stand between CREATE, ALTER or DROP and the object type, and both the PL/SQL
     * check and the kind skip them; for CREATE OR REPLACE EDITIONABLE PACKAGE the word found is
     * PACKAGE.
     */
    private static final Set<String> CREATE_MODIFIERS = Set.of("OR", "REPLACE", "GLOBAL", "TEMPORARY", "PRIVATE",
            "SHARDED", "DUPLICATED", "BLOCKCHAIN", "IMMUTABLE", "EDITIONABLE", "NONEDITIONABLE", "UNIQUE", "BITMAP",
            "FORCE", "NOFORCE", "PUBLIC", "NO", "AND", "RESOLVE", "COMPILE");
    private static final Set<String> PLSQL_UNITS = Set.of("PROCEDURE", "FUNCTION", "PACKAGE", "TRIGGER", "TYPE");

    private final List<ParseNode> statements = new ArrayList<>();

    public ParsedSql(String sql) {
        super(sql);
        // start is the first token of the current statement, and depth is the parenthesis nesting
        // that hides semicolons inside parentheses.
        int start = 0;
        int depth = 0;
        boolean plsql = false;
        for (int i = 0; i < tokens.size(); i++) {
            LexerToken t = tokens.get(i);
            if (i == start) {
                plsql = isPlsqlUnit(i);
            }
            if ("(".equals(t.text)) depth++;
            if (")".equals(t.text)) depth--;
            // A slash alone on its line ends any statement, while a semicolon ends one only
            // outside parentheses and outside PL/SQL. In "begin x; end;" followed by a / line,
            // both semicolons stay inside and the slash closes the block. The terminator itself is
            // left out of the range.
            boolean slash = "/".equals(t.text) && aloneOnLine(t);
            if (slash || (";".equals(t.text) && depth <= 0 && !plsql)) {
                addStatement(start, i);
                start = i + 1;
                // Resetting depth keeps an unbalanced parenthesis from spilling into the next
                // statement.
                depth = 0;
            }
        }
        // Text after the last terminator is a statement too; addStatement drops it when it is
        // empty.
        addStatement(start, tokens.size());
        // Empty text gives no statements, and then the root is a sql_statements node with no
        // children.
        if (statements.size() == 1) {
            root = statements.get(0);
        } else {
            root = new ParseNode(0, tokens.size(), "sql_statements");
            statements.forEach(root::addChild);
        }
    }

    /** The statements, in order, without their terminators. */
    public List<ParseNode> statements() {
        return statements;
    }

    /** True when some node of the tree stands for the symbol. */
    public boolean contains(String symbol) {
        for (ParseNode n : root.descendants()) {
            if (n.contains(symbol)) {
                return true;
            }
        }
        return false;
    }

    private boolean isPlsqlUnit(int i) {
        String first = word(i);
        if ("BEGIN".equals(first) || "DECLARE".equals(first)) {
            return true;
        }
        if (!"CREATE".equals(first)) {
            return false;
        }
        int j = i + 1;
        while (CREATE_MODIFIERS.contains(word(j))) j++;
        return PLSQL_UNITS.contains(word(j));
    }

    private String word(int i) {
        // Non-word tokens and positions past the end give "", which is in neither set, so the
        // modifier loops stop there.
        return i < tokens.size() && tokens.get(i).kind == LexerToken.Kind.WORD ? tokens.get(i).text.toUpperCase() : "";
    }

    private boolean aloneOnLine(LexerToken t) {
        // Only the characters between the nearest newlines count, so in x / y the slash is
        // division, while a line holding just / ends a statement.
        int b = src.lastIndexOf('\n', t.begin - 1) + 1;
        int e = src.indexOf('\n', t.end);
        return src.substring(b, t.begin).isBlank() && src.substring(t.end, e < 0 ? src.length() : e).isBlank();
    }

    private void addStatement(int from, int to) {
        if (to <= from) {
            return;
        }
        ParseNode stmt = new ParseNode(from, to, "sql_statement", kind(from, to));
        addItems(stmt, from, to);
        statements.add(stmt);
    }

    private String kind(int from, int to) {
        String first = word(from);
        switch (first) {
            case "WITH":
            case "SELECT":
                return "select";
            case "CREATE":
            case "ALTER":
            case "DROP": {
                // CREATE GLOBAL TEMPORARY TABLE gives create_table, and DROP MATERIALIZED VIEW LOG
                // gives drop_materialized_view_log.
                int j = from + 1;
                while (j < to && CREATE_MODIFIERS.contains(word(j))) j++;
                String object = word(j);
                if ("MATERIALIZED".equals(object)) {
                    object = "MATERIALIZED_" + word(j + 1) + ("LOG".equals(word(j + 2)) ? "_LOG" : "");
                }
                return (first + "_" + object).toLowerCase();
            }
            default:
                // A statement that starts with a non-word, such as a parenthesis, gets the kind
                // unknown.
                return first.isEmpty() ? "unknown" : first.toLowerCase();
        }
    }

    /** Adds the tokens from..to-1 as children; a parenthesis becomes a paren node of list items. */
    private void addItems(ParseNode parent, int from, int to) {
        for (int i = from; i < to; i++) {
            LexerToken t = tokens.get(i);
            if ("(".equals(t.text)) {
                int close = matching(i, to);
                ParseNode paren = new ParseNode(i, close + 1, "paren");
                int itemStart = i + 1;
                int depth = 0;
                // Items are split only at commas of depth 0, so in (a number(10,2), b) the comma
                // inside number(...) is skipped. The closing parenthesis ends the last item, and
                // an empty item, as in () or (a,,b), adds no node.
                for (int j = i + 1; j <= close; j++) {
                    String s = tokens.get(j).text;
                    if ("(".equals(s)) depth++;
                    if (")".equals(s)) depth--;
                    if ((",".equals(s) && depth == 0) || j == close) {
                        if (j > itemStart) {
                            ParseNode item = new ParseNode(itemStart, j, "list_item");
                            // Filling each item recursively turns nested parentheses into nested
                            // paren nodes.
                            addItems(item, itemStart, j);
                            paren.addChild(item);
                        }
                        itemStart = j + 1;
                    }
                }
                parent.addChild(paren);
                i = close;
            } else {
                ParseNode leaf = new ParseNode(i, i + 1);
                switch (t.kind) {
                    case WORD:
                        // A word gets both its keyword symbol and identifier, since nothing here
                        // tells the two apart.
                        leaf.addSymbol("'" + t.text.toUpperCase() + "'");
                        leaf.addSymbol("identifier");
                        break;
                    case QUOTED:
                        leaf.addSymbol("identifier");
                        break;
                    case STRING:
                        leaf.addSymbol("string_literal");
                        break;
                    case NUMBER:
                        leaf.addSymbol("numeric_literal");
                        break;
                    default:
                        leaf.addSymbol("'" + t.text + "'");
                }
                parent.addChild(leaf);
            }
        }
    }

    private int matching(int open, int to) {
        int depth = 0;
        for (int j = open; j < to; j++) {
            if ("(".equals(tokens.get(j).text)) depth++;
            // depth is counted from the opening parenthesis itself, so the first ) that brings it
            // back to zero is its match.
            if (")".equals(tokens.get(j).text) && --depth == 0) return j;
        }
        return to - 1;
    }
}
