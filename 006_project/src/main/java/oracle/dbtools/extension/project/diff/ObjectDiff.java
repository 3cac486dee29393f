package oracle.dbtools.extension.project.diff;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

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
        StringBuilder ret = new StringBuilder();
        for (ParseNode n : newClauses(parsed1.statements(), parsed2.statements())) {
            ret.append(parsed2.content(n)).append(";\n");
        }
        return ret.toString();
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
