package oracle.dbtools.extension.project.diff;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import oracle.dbtools.parser.LexerToken;
import oracle.dbtools.parser.ParseNode;
import oracle.dbtools.parser.plsql.ParsedSql;

/**
 * The change from one DDL text of an object to another. A table gets its alters from
 * TableDiff; any other object gets the statements of the new text that the old one lacks.
 */
public class ObjectDiff {

    ParsedSql parsed1;
    ParsedSql parsed2;

    public ObjectDiff(ParsedSql parsed1, ParsedSql parsed2) throws Exception {
        this.parsed1 = parsed1;
        this.parsed2 = parsed2;
    }

    public static ObjectDiff instantiate(String oldDdl, String newDdl) throws Exception {
        ParsedSql p1 = new ParsedSql(oldDdl);
        ParsedSql p2 = new ParsedSql(newDdl);
        if (!p1.statements().isEmpty() && p1.statements().get(0).contains("create_table")
                && !p2.statements().isEmpty() && p2.statements().get(0).contains("create_table")) {
            return new TableDiff(p1, p2);
        }
        return new ObjectDiff(p1, p2);
    }

    public String alters() {
        if (!parsed1.statements().isEmpty() && parsed1.statements().get(0).contains("create_sequence")
                && !parsed2.statements().isEmpty() && parsed2.statements().get(0).contains("create_sequence")) {
            return sequenceAlter();
        }
        StringBuilder ret = new StringBuilder();
        for (ParseNode n : newClauses(parsed1.statements(), parsed2.statements())) {
            ret.append(parsed2.content(n)).append(";\n");
        }
        return ret.toString();
    }

    /**
     * alter sequence with the options of the new text that differ from the old; START WITH only
     * tells where the sequence stood when it was exported, so it is left out. Empty when nothing
     * else differs.
     */
    private String sequenceAlter() {
        Map<String, String> before = sequenceOptions(parsed1);
        Map<String, String> after = sequenceOptions(parsed2);
        StringBuilder clauses = new StringBuilder();
        after.forEach((k, v) -> {
            if (!k.equals("START") && !v.equalsIgnoreCase(before.get(k))) {
                clauses.append(' ').append(v);
            }
        });
        return clauses.length() == 0 ? "" : "alter sequence " + after.get("NAME") + clauses + ";\n";
    }

    /** The options of a create sequence by kind: MINVALUE 1, NOCACHE, INCREMENT BY 2 … */
    private static Map<String, String> sequenceOptions(ParsedSql parsed) {
        Map<String, String> ret = new LinkedHashMap<>();
        List<LexerToken> t = parsed.getTokens();
        ParseNode stmt = parsed.statements().get(0);
        int i = stmt.from;
        while (i < stmt.to && !t.get(i).text.equalsIgnoreCase("sequence")) i++;
        int start = ++i;
        while (i + 2 < stmt.to && t.get(i + 1).text.equals(".")) i += 2;
        ret.put("NAME", parsed.content(new ParseNode(start, Math.min(i + 1, stmt.to))));
        for (i++; i < stmt.to; i++) {
            String w = t.get(i).text.toUpperCase();
            String key = w.startsWith("NO") && !w.equals("NOT") ? w.substring(2) : w;
            if ((w.equals("INCREMENT") || w.equals("START")) && i + 2 < stmt.to) {
                ret.put(w, w + " " + t.get(i + 1).text.toUpperCase() + " " + t.get(i + 2).text);
                i += 2;
            } else if ((w.equals("MINVALUE") || w.equals("MAXVALUE") || w.equals("CACHE")) && i + 1 < stmt.to) {
                ret.put(w, w + " " + t.get(++i).text);
            } else if (t.get(i).kind == LexerToken.Kind.WORD) {
                ret.put(key, w);
            }
        }
        return ret;
    }

    /** The clauses of the second list (of parsed2) whose text no clause of the first (of parsed1) has. */
    List<ParseNode> newClauses(List<ParseNode> list1, List<ParseNode> list2) {
        List<String> old = new ArrayList<>();
        for (ParseNode n : list1) {
            old.add(normalize(parsed1.content(n)));
        }
        List<ParseNode> ret = new LinkedList<>();
        for (ParseNode n : list2) {
            if (!old.contains(normalize(parsed2.content(n)))) {
                ret.add(n);
            }
        }
        return ret;
    }

    /** The text with each run of whitespace made one space. */
    static String normalize(String text) {
        return text.replaceAll("\\s+", " ").trim();
    }
}
