package oracle.dbtools.extension.project.commands.stage.context;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

import oracle.dbtools.util.Pair;

/**
 * StageChangeLogs stores the contents of all six change logs. Also has
 * a convenience method to retrieve only the active change logs and their corresponding paths
 */
@Getter @Setter
public class StageChangeLogs {

    private String mainCLog; // master-change-log contents
    private String relCLog; // release-change-log contents
    private String stageCLog; // stage-change-log contents
    private String codeCLog; // code-change-log contents
    private String apexCLog; // apex-change-log contents
    private String ordsCLog; // ords-change-log contents
    /**
     * Set once in the constructor; the getter returns it but there is no setter.
     */
    private final StagePaths paths;

    public StageChangeLogs(StagePaths paths) {
        this.paths = paths;
    }

    /**
     * Pairs each non-empty log with its path, in the fixed order main, release, stage, code, apex,
     * ords. Logs that are null or empty are skipped, so the list is empty when none are set. Paths
     * come from the argument, not the field.
     */
    public List<Pair<Path, String>> getActiveLogs(StagePaths paths) {
        List<Pair<Path, String>> logs = new ArrayList<>();
        if (mainCLog != null && !mainCLog.isEmpty()) {
            logs.add(new Pair<>(paths.getMainChangeLog(), mainCLog));
        }
        if (relCLog != null && !relCLog.isEmpty()) {
            logs.add(new Pair<>(paths.getReleaseChangeLog(), relCLog));
        }
        if (stageCLog != null && !stageCLog.isEmpty()) {
            logs.add(new Pair<>(paths.getStageChangeLog(), stageCLog));
        }
        if (codeCLog != null && !codeCLog.isEmpty()) {
            logs.add(new Pair<>(paths.getCodeChangeLog(), codeCLog));
        }
        if (apexCLog != null && !apexCLog.isEmpty()) {
            logs.add(new Pair<>(paths.getApexChangeLog(), apexCLog));
        }
        if (ordsCLog != null && !ordsCLog.isEmpty()) {
            logs.add(new Pair<>(paths.getOrdsChangeLog(), ordsCLog));
        }
        return logs;
    }

}
