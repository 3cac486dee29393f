/*
 * Rewrites the case of SQL text without re-parsing it. LexerToken splits the text into tokens, and
 * the code walks them in order. Each WORD token is looked up in KEYWORDS to choose which option
 * applies. The token's span is then overwritten in a copy of the original text. Only the options
 * map is shared state, and it is read fresh on each call.
 */
package oracle.dbtools.app;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.dbtools.parser.LexerToken;

/**
 * Formats SQL text by lower-casing its keywords (option kwCase) and its unquoted identifiers
 * (option idCase). Spacing, quoted identifiers, strings and comments stay as written.
 */
public class Format {

    public enum Case { lower }

    /**
     * The words are upper case and each token is upper-cased before the lookup, so "select",
     * "Select" and "SELECT" all count as keywords.
     */
    private static final Set<String> KEYWORDS = Set.of("ADD", "ALL", "ALTER", "AND", "AS", "ASC", "BEGIN", "BETWEEN",
            "BY", "CASCADE", "CHAR", "CHECK", "CLOB", "BLOB", "COLUMN", "COMMENT", "CONSTRAINT", "CONSTRAINTS", "CREATE",
            "DATE", "DEFAULT", "DELETE", "DESC", "DISABLE", "DROP", "ENABLE", "END", "EXISTS", "FOREIGN", "FROM",
            "FUNCTION", "GRANT", "IN", "INDEX", "INSERT", "INTEGER", "INTO", "IS", "KEY", "LIKE", "MODIFY", "NOT",
            "NULL", "NUMBER", "ON", "OR", "ORDER", "PRIMARY", "PROCEDURE", "REFERENCES", "RENAME", "REPLACE", "SELECT",
            "SEQUENCE", "SET", "TABLE", "TIMESTAMP", "TO", "UNIQUE", "UPDATE", "USING", "VALUES", "VARCHAR2",
            "VARCHAR", "NVARCHAR2", "VIEW", "WHERE", "WITH", "START", "INCREMENT", "CACHE", "NOCACHE", "CYCLE",
            "NOCYCLE", "MINVALUE", "MAXVALUE", "NOMAXVALUE", "NOMINVALUE", "NOORDER", "BOOLEAN", "FLOAT",
            "BINARY_DOUBLE", "BINARY_FLOAT", "RAW", "TEMPORARY", "GLOBAL", "TRIGGER", "VIRTUAL", "ALWAYS",
            "GENERATED", "IDENTITY", "VISIBLE", "INVISIBLE", "NOVALIDATE", "VALIDATE");

    /** kwCase and idCase, each a Case; unset leaves the case as written. */
    public Map<String, Object> options = new HashMap<>();

    /**
     * Offsets from the original text are used on the builder. They stay right only while each
     * replacement is as long as the token it replaces, as it is for case changes of ordinary
     * letters.
     */
    public String format(String sql) {
        List<LexerToken> tokens = LexerToken.tokenize(sql);
        StringBuilder sb = new StringBuilder(sql);
        for (LexerToken t : tokens) {
            // Quoted identifiers, strings, comments and punctuation are not WORD tokens, so they
            // are skipped and left as written.
            if (t.kind != LexerToken.Kind.WORD) {
                continue;
            }
            // For example, "From" upper-cases to FROM, which is in the set, so kwCase applies;
            // "emp_id" is not, so idCase applies.
            Object c = options.get(KEYWORDS.contains(t.text.toUpperCase()) ? "kwCase" : "idCase");
            // An unset option gives null, and any value other than Case.lower keeps the token as
            // written.
            String text = c == Case.lower ? t.text.toLowerCase() : t.text;
            sb.replace(t.begin, t.end, text);
        }
        return sb.toString();
    }
}
