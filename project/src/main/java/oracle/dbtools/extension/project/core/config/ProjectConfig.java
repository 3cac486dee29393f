package oracle.dbtools.extension.project.core.config;

import java.nio.file.Path;

import oracle.dbtools.common.utils.FileUtils;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;

/**
 * Where the project commands run: the shell context of this thread and its current folder, which
 * is the project root.
 */
public final class ProjectConfig {

    private ProjectConfig() {
    }

    public static ScriptRunnerContext getCurrentContext() {
        return ScriptRunnerContext.getCurrentContext();
    }

    public static Path getCurrentWorkingProjectRoot() {
        return Path.of(FileUtils.getCWD(getCurrentContext())).toAbsolutePath().normalize();
    }
}
