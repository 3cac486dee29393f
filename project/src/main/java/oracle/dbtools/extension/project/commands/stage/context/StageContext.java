/*
 * Bundles the paths, changelog service, exclusion service, script runner context and two mode
 * flags that the staging steps read. The static with() builds one by initializing a changelog
 * service for the given paths, loading the stage excludes, and reading the release-isolation and
 * SQL-stage flags from StageHelpers. toBuilder lets a caller copy a context with some fields
 * changed.
 */
package oracle.dbtools.extension.project.commands.stage.context;

import com.google.common.base.Throwables;

import lombok.Builder;
import lombok.Getter;

import oracle.dbtools.extension.project.commands.stage.StageHelpers;
import oracle.dbtools.extension.project.commands.stage.services.StageChangelogService;
import oracle.dbtools.extension.project.commands.stage.services.StageExclusionService;
import oracle.dbtools.extension.project.core.exceptions.StageProcessException;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;

/**
 * Stores all the context information required to perform the staging
 * It is initialised with the StagePaths, StageExclusionService, StageChangelogService and ScriptRunnerContext
 */
@Getter
@Builder(toBuilder = true)
public class StageContext {

    StagePaths stagePaths;
    StageExclusionService stageExclusionService;
    StageChangelogService stageChangelogService;
    ScriptRunnerContext scriptRunnerContext;
    boolean releaseIsolation;
    boolean sqlStage;

    /**
     * Both services are initialized before the builder runs, so a context returned from here
     * already holds loaded changelogs and excludes.
     */
    public static StageContext with(StagePaths stagePaths, ScriptRunnerContext scriptRunnerContext) throws StageProcessException {
        try {
            // Load the change logs for each of the section
            StageChangelogService clService = new StageChangelogService(stagePaths);
            clService.initialize();
            // Loads the stage excludes information
            StageExclusionService exclusionService = new StageExclusionService();
            exclusionService.loadExcludes();

            return StageContext.builder()
                    .stagePaths(stagePaths)
                    .stageExclusionService(exclusionService)
                    .stageChangelogService(clService)
                    .scriptRunnerContext(scriptRunnerContext)
                    .releaseIsolation(StageHelpers.isReleaseIsolation())
                    .sqlStage(StageHelpers.isSqlStage())
                    .build();

        } catch (Exception e) {
            // The full stack trace becomes the message, so a caller that prints only the message
            // still sees where setup failed; the original exception is kept as the cause.
            throw new StageProcessException(Throwables.getStackTraceAsString(e), e);
        }
    }
}
