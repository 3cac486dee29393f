package oracle.dbtools.extension.project.diff;

import java.util.LinkedList;
import java.util.List;

import oracle.dbtools.parser.ParseNode;
import oracle.dbtools.parser.plsql.ParsedSql;

/**
 * The parts of a table's DDL that TableDiff compares: the create table's name, column
 * definitions, named constraints and primary key, and the statements after it.
 */
public class TableInfo {

    String tableName = "";
    List<ParseNode> columnDefinitions = new LinkedList<>();
    /** CONSTRAINT name … clauses inside column definitions. */
    List<ParseNode> inlineNamedConstraints = new LinkedList<>();
    /** CONSTRAINT name … items of the column list. */
    List<ParseNode> outOfLineNamedConstraints = new LinkedList<>();
    /** The statements that follow the create table, such as alter table … add constraint. */
    List<ParseNode> extraAlters = new LinkedList<>();
    List<String> pkColumns = new LinkedList<>();
    /** What follows the primary key's columns, such as " enable". */
    String pkState = "";
    ParsedSql target;

    public TableInfo(ParsedSql parsed) {
        target = parsed;
        List<ParseNode> statements = parsed.statements();
        if (statements.isEmpty()) {
            return;
        }
        extraAlters.addAll(statements.subList(1, statements.size()));
        List<ParseNode> parts = statements.get(0).children();
        int nameStart = -1;
        for (int i = 0; i < parts.size(); i++) {
            ParseNode p = parts.get(i);
            if (nameStart < 0 && p.contains("'TABLE'")) {
                nameStart = i + 1;
            } else if (nameStart >= 0 && p.contains("paren")) {
                if (i > nameStart) {
                    tableName = parsed.content(new ParseNode(parts.get(nameStart).from, parts.get(i - 1).to));
                }
                for (ParseNode item : p.children()) {
                    addItem(item);
                }
                break;
            }
        }
    }

    private void addItem(ParseNode item) {
        List<ParseNode> c = item.children();
        if (c.isEmpty()) {
            return;
        }
        ParseNode first = c.get(0);
        if (first.contains("'CONSTRAINT'")) {
            outOfLineNamedConstraints.add(item);
            primaryKey(c, 2, null);
        } else if (first.contains("'PRIMARY'")) {
            primaryKey(c, 0, null);
        } else if (!first.contains("'UNIQUE'") && !first.contains("'FOREIGN'") && !first.contains("'CHECK'")
                && !first.contains("'SUPPLEMENTAL'") && !first.contains("'PERIOD'")) {
            columnDefinitions.add(item);
            ParseNode constraint = null;
            for (int i = 1; i < c.size(); i++) {
                if (c.get(i).contains("'CONSTRAINT'")) {
                    constraint = new ParseNode(c.get(i).from, item.to, "inline_constraint");
                    inlineNamedConstraints.add(constraint);
                }
                if (constraint != null) {
                    constraint.addChild(c.get(i));
                }
                if (c.get(i).contains("'PRIMARY'")) {
                    primaryKey(c, i, target.content(first));
                }
            }
        }
    }

    /**
     * Reads PRIMARY KEY at position i: the column given, or the parenthesised list after KEY,
     * and the state that follows.
     */
    private void primaryKey(List<ParseNode> c, int i, String column) {
        if (i + 1 >= c.size() || !c.get(i).contains("'PRIMARY'") || !c.get(i + 1).contains("'KEY'")) {
            return;
        }
        int next = i + 2;
        if (column != null) {
            pkColumns.add(column);
        } else if (next < c.size() && c.get(next).contains("paren")) {
            for (ParseNode col : c.get(next).children()) {
                pkColumns.add(target.content(col));
            }
            next++;
        }
        StringBuilder state = new StringBuilder();
        for (int j = next; j < c.size() && !c.get(j).contains("'CONSTRAINT'"); j++) {
            state.append(' ').append(target.content(c.get(j)));
        }
        pkState = state.toString();
    }
}
