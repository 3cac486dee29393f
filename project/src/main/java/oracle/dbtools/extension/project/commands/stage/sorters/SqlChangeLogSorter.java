/*
 * Takes lines starting with @@ as rows; the file is the text after @@ up to the first whitespace,
 * so @@hr/tables/emp.sql gives hr/tables/emp.sql.
 */
package oracle.dbtools.extension.project.commands.stage.sorters;

/**
 * Sorts the @@ rows of an SQL changelog.
 */
public class SqlChangeLogSorter extends AbstractChangeLogSorter {

    @Override
    protected boolean isRow(String line) {
        return line.trim().startsWith("@@");
    }

    @Override
    protected String fileOf(String row) {
        return row.trim().substring(2).split("\\s")[0];
    }
}
