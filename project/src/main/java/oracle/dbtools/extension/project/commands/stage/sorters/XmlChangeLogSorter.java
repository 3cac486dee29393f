/*
 * Takes lines starting with an include tag as rows; the file is the quoted value after file=, so
 * include file="hr/tables/emp.xml" gives hr/tables/emp.xml.
 */
package oracle.dbtools.extension.project.commands.stage.sorters;

/**
 * Sorts the include rows of an XML changelog.
 */
public class XmlChangeLogSorter extends AbstractChangeLogSorter {

    @Override
    protected boolean isRow(String line) {
        return line.trim().startsWith("<include file=\"");
    }

    @Override
    protected String fileOf(String row) {
        String rest = row.substring(row.indexOf("file=\"") + 6);
        return rest.substring(0, rest.indexOf('"'));
    }
}
