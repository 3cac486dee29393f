package oracle.dbtools.extension.project.commands.stage.sorters;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Orders the rows of a changelog so that an object's type comes before the types that depend on
 * it: sequences and tables before indexes and constraints, those before views and code. Rows of
 * the same type, and rows that name no known type folder, keep their order; the other lines stay
 * where they are.
 */
public abstract class AbstractChangeLogSorter {

    private static final List<String> TYPE_ORDER = List.of("sequences", "type_specs", "tables", "indexes",
            "ref_constraints", "comments", "views", "materialized_view_logs", "materialized_views", "functions",
            "procedures", "package_specs", "type_bodies", "package_bodies", "triggers", "synonyms", "object_grants");

    /** True for the lines that are rows of the changelog. */
    protected abstract boolean isRow(String line);

    /** The file a row includes. */
    protected abstract String fileOf(String row);

    public String sort(String log, Connection conn) throws Exception {
        String[] lines = log.split("\n", -1);
        List<Integer> positions = new ArrayList<>();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < lines.length; i++) {
            if (isRow(lines[i])) {
                positions.add(i);
                rows.add(lines[i]);
            }
        }
        rows.sort(Comparator.comparingInt(this::rank));
        for (int i = 0; i < positions.size(); i++) {
            lines[positions.get(i)] = rows.get(i);
        }
        return String.join("\n", lines);
    }

    private int rank(String row) {
        String[] parts = fileOf(row).replace('\\', '/').split("/");
        if (parts.length >= 2) {
            int i = TYPE_ORDER.indexOf(parts[parts.length - 2].toLowerCase());
            if (i >= 0) {
                return i;
            }
        }
        return TYPE_ORDER.size();
    }
}
