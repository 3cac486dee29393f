package oracle.dbtools.extension.project.diff;

import java.util.ArrayList;
import java.util.List;

/**
 * A column (or named constraint) that was added, dropped or changed, and the clauses of an
 * alter table that make the change.
 */
public class ColDiff {

    /** A column definition or a named constraint: its name and its text. */
    static class Clause {
        final String name;
        final String text;
        /** The text after the name of a column, without its NOT NULL / NULL. */
        final String definition;
        final boolean notNull;

        Clause(String name, String text, String definition, boolean notNull) {
            this.name = name;
            this.text = text;
            this.definition = definition;
            this.notNull = notNull;
        }

        public String getName() {
            return name;
        }
    }

    /** Before (null when added) and after (null when dropped). */
    Clause col1;
    Clause col2;
    private final boolean constraint;

    ColDiff(Clause col1, Clause col2, boolean constraint) {
        this.col1 = col1;
        this.col2 = col2;
        this.constraint = constraint;
    }

    public List<String> modifications() {
        List<String> ret = new ArrayList<>();
        if (constraint) {
            if (col1 != null) {
                ret.add("drop constraint " + col1.name);
            }
            if (col2 != null) {
                ret.add("add " + col2.text);
            }
        } else if (col1 == null) {
            ret.add("add (" + col2.text + ")");
        } else if (col2 == null) {
            ret.add("drop (" + col1.name + ")");
        } else {
            String nullability = col1.notNull == col2.notNull ? "" : (col2.notNull ? " not null" : " null");
            String definition = col1.definition.equals(col2.definition) ? "" : " " + col2.definition;
            ret.add("modify (" + col2.name + definition + nullability + ")");
        }
        return ret;
    }
}
