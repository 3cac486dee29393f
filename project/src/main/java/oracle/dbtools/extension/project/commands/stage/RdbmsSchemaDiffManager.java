package oracle.dbtools.extension.project.commands.stage;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.dbtools.extension.project.commands.stage.objectclasses.DbDiffObject;

/**
 * Objects whose change script between two database versions is given rather than generated. A
 * project holds such scripts only when it is an RDBMS-diff project (ExportCommand), which no
 * command here makes: the versions stay unset and no object is managed.
 */
public final class RdbmsSchemaDiffManager {

    private static String sourceVersion;
    private static String targetVersion;

    private RdbmsSchemaDiffManager() {
    }

    public static String getSourceVersion() {
        return sourceVersion;
    }

    public static String getTargetVersion() {
        return targetVersion;
    }

    /**
     * The scripts of the managed objects by "schema:plural-type:name", lower case; none unless
     * this is an RDBMS-diff project between the two versions, which no command here makes.
     */
    public static Map<String, List<String>> loadURIs(String source, String target) {
        return new HashMap<>();
    }

    /** The entry's change is the managed script, one statement a line. */
    public static void writeScript(DbDiffObject entry, List<String> script) {
        entry.setRawOutput(String.join("\n", script));
    }
}
