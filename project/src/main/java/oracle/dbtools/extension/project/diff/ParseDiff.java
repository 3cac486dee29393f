/*
 * Compares two lists of parsed clauses of one kind, such as column definitions or named
 * constraints, and turns each clause that differs into a ColDiff. Each list is first made into a
 * map from a name key to a Clause; for a column, the map also holds NOT NULL apart from the rest
 * of the definition. diffs then walks the old map and then the new one, in parse order. Subclasses
 * only say which child holds the name.
 */
package oracle.dbtools.extension.project.diff;

import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import oracle.dbtools.parser.ParseNode;
import oracle.dbtools.parser.plsql.ParsedSql;

/**
 * Matches two lists of clauses by name (the child at nameIndex) and lists the ones dropped,
 * changed and added, in that order.
 */
public abstract class ParseDiff {

    private final List<ParseNode> list1;
    private final ParsedSql parsed1;
    private final List<ParseNode> list2;
    private final ParsedSql parsed2;

    public ParseDiff(List<ParseNode> list1, ParsedSql parsed1, List<ParseNode> list2, ParsedSql parsed2) {
        this.list1 = list1;
        this.parsed1 = parsed1;
        this.list2 = list2;
        this.parsed2 = parsed2;
    }

    /** Which child of a clause holds its name. */
    public abstract int nameIndex();

    public List<ColDiff> diffs() {
        Map<String, ColDiff.Clause> before = clauses(list1, parsed1);
        Map<String, ColDiff.Clause> after = clauses(list2, parsed2);
        // A name after position 0, as after CONSTRAINT, marks the clauses as constraints, which
        // ColDiff changes by drop and add rather than modify.
        boolean constraint = nameIndex() > 0;
        List<ColDiff> ret = new LinkedList<>();
        for (Map.Entry<String, ColDiff.Clause> e : before.entrySet()) {
            ColDiff.Clause c2 = after.get(e.getKey());
            // Texts are compared with whitespace collapsed, so a clause that was only reformatted
            // gives no change; a name missing from the new list gives a drop (c2 null).
            if (c2 == null || !ObjectDiff.normalize(c2.text).equals(ObjectDiff.normalize(e.getValue().text))) {
                ret.add(new ColDiff(e.getValue(), c2, constraint));
            }
        }
        // Added clauses come after all drops and changes, in the order of the new text.
        for (Map.Entry<String, ColDiff.Clause> e : after.entrySet()) {
            if (!before.containsKey(e.getKey())) {
                ret.add(new ColDiff(null, e.getValue(), constraint));
            }
        }
        return ret;
    }

    private Map<String, ColDiff.Clause> clauses(List<ParseNode> nodes, ParsedSql parsed) {
        Map<String, ColDiff.Clause> ret = new LinkedHashMap<>();
        for (ParseNode n : nodes) {
            // A clause too short to hold a name is skipped and never diffed.
            if (n.children().size() <= nameIndex()) {
                continue;
            }
            String name = parsed.content(n.children().get(nameIndex()));
            StringBuilder definition = new StringBuilder();
            boolean notNull = false;
            List<ParseNode> rest = n.children().subList(nameIndex() + 1, n.children().size());
            for (int i = 0; i < rest.size(); i++) {
                String t = parsed.content(rest.get(i));
                if (t.equalsIgnoreCase("not") && i + 1 < rest.size() && parsed.content(rest.get(i + 1)).equalsIgnoreCase("null")) {
                    notNull = true;
                    i++;
                    // the state of the NOT NULL constraint goes with it
                    if (i + 1 < rest.size() && parsed.content(rest.get(i + 1)).matches("(?i)enable|disable")) {
                        i++;
                    }
                } else if (!t.equalsIgnoreCase("null")) {
                    // Parts are joined by one space except before '(': number then (10,2) gives
                    // "number(10,2)". A bare NULL is left out, so NULL and no nullability read the
                    // same.
                    definition.append(definition.length() == 0 || t.startsWith("(") ? "" : " ").append(t);
                }
            }
            // A later clause with the same key replaces an earlier one.
            ret.put(key(name), new ColDiff.Clause(name, parsed.content(n), definition.toString(), notNull));
        }
        return ret;
    }

    /** A quoted name as written, an unquoted one in upper case. */
    private static String key(String name) {
        // An unquoted emp and a quoted "EMP" share the key EMP.
        return name.startsWith("\"") ? name.substring(1, name.length() - 1) : name.toUpperCase();
    }
}
