/*
 * Resolves every folder, changelog, script and template path that the stage and release steps use,
 * for one project root and branch, and keeps them as read-only values behind getters. The builder
 * only carries the root and branch to the private constructor, which computes everything in one
 * pass. The constructor reads stage.generatedFormat once, so changelogs and their templates take
 * .sql or .xml according to that setting when the instance is built; a later change to the setting
 * needs a new instance. Template paths are classpath resource names, not files on disk.
 */
package oracle.dbtools.extension.project.commands.stage.context;

import java.nio.file.Path;

import lombok.Getter;

import oracle.dbtools.extension.project.commands.stage.StageHelpers;

/**
 * The layout of a project, for one branch:
 * <pre>
 * src/database/&lt;schema&gt;/&lt;types&gt;/&lt;name&gt;.sql   the exported objects
 * dist/install.sql, dist/utils/, dist/env/       what an install runs
 * dist/releases/main.changelog.xml               includes each release
 * dist/releases/next/release.changelog.xml       the release being built
 * dist/releases/next/changes/&lt;branch&gt;/stage.changelog.xml
 * dist/releases/next/code/code.changelog.xml     soft objects under release isolation
 * dist/releases/apex/, dist/releases/ords/       APEX applications and ORDS modules
 * dist/releases/&lt;version&gt;/                        a finished release
 * </pre>
 * Changelogs end in .xml, or .sql when stage.generatedFormat is sql; the templates are
 * resources of the matching folder.
 */
@Getter
public class StagePaths {

    /**
     * Classpath folder of the templates; the constructor appends the format folder to it, so the
     * install template becomes .../templates/xml/install.sql in the xml format.
     */
    public static final String TEMPLATES = "/oracle/dbtools/extension/project/commands/stage/templates/";

    private final Path root;
    private final Path srcRoot;
    private final Path dbSrcRoot;
    private final Path distRoot;
    private final Path envRoot;
    private final Path utilRoot;
    private final Path releaseRoot;
    private final Path nextRoot;
    private final Path changeRoot;
    private final Path branchRoot;
    private final Path codeRoot;
    private final Path apexRoot;
    private final Path ordsRoot;

    private final Path mainChangeLog;
    private final Path releaseChangeLog;
    private final Path stageChangeLog;
    private final Path codeChangeLog;
    private final Path apexChangeLog;
    private final Path ordsChangeLog;
    private final Path mainChangeLogResource;
    private final Path releaseChangeLogResource;
    private final Path stageChangeLogResource;
    private final Path codeChangeLogResource;
    private final Path apexChangeLogResource;
    private final Path ordsChangeLogResource;
    private final Path customChangeLogResource;

    private final Path customReleaseRoot;
    private final Path customMainRoot;
    private final Path customBranchRoot;
    private final Path customCodeRoot;

    private final Path installSql;
    private final Path preCheckSql;
    private final Path compileSql;
    private final Path installSqlResource;
    private final Path preCheckSqlResource;
    private final Path compileSqlResource;

    /** File names in the env folder. */
    private final Path defaultProperties;
    private final Path undefineDefaultProperties;
    private final Path defaultPropertiesResource;
    /** No undefine template: the file is written only from the schema list. */
    private final Path undefineDefaultPropertiesResource = null;

    private StagePaths(Path root, String branch) {
        // The format comes from the settings of the current working project root, not from the
        // root argument, since isSqlStage reads the settings through the working folder.
        String ext = StageHelpers.isSqlStage() ? "sql" : "xml";
        // Path.of joins with the platform separator, so on Windows these resource paths carry
        // backslashes; createFileUsingTemplate turns them back into slashes before loading.
        Path templates = Path.of(TEMPLATES, ext);
        this.root = root;
        srcRoot = root.resolve("src");
        dbSrcRoot = srcRoot.resolve("database");
        distRoot = root.resolve("dist");
        envRoot = distRoot.resolve("env");
        utilRoot = distRoot.resolve("utils");
        releaseRoot = distRoot.resolve("releases");
        nextRoot = releaseRoot.resolve("next");
        // The branch name is resolved as a relative path, so a name such as feature/x gives two
        // nested folders under changes.
        branchRoot = nextRoot.resolve("changes").resolve(branch);
        // changeRoot is the same path as branchRoot.
        changeRoot = branchRoot;
        codeRoot = nextRoot.resolve("code");
        apexRoot = releaseRoot.resolve("apex");
        ordsRoot = releaseRoot.resolve("ords");

        // Each changelog takes the format's extension, so main.changelog.xml becomes
        // main.changelog.sql when the format is sql.
        mainChangeLog = releaseRoot.resolve("main.changelog." + ext);
        releaseChangeLog = nextRoot.resolve("release.changelog." + ext);
        stageChangeLog = branchRoot.resolve("stage.changelog." + ext);
        codeChangeLog = codeRoot.resolve("code.changelog." + ext);
        apexChangeLog = apexRoot.resolve("apex.changelog." + ext);
        ordsChangeLog = ordsRoot.resolve("ords.changelog." + ext);
        mainChangeLogResource = templates.resolve("main.changelog." + ext);
        releaseChangeLogResource = templates.resolve("release.changelog." + ext);
        stageChangeLogResource = templates.resolve("stage.changelog." + ext);
        codeChangeLogResource = templates.resolve("code.changelog." + ext);
        apexChangeLogResource = templates.resolve("apex.changelog." + ext);
        ordsChangeLogResource = templates.resolve("ords.changelog." + ext);
        // The custom template is a .sql file in either format, taken from the format's template
        // folder.
        customChangeLogResource = templates.resolve("custom.sql");

        // Custom folders sit at four levels: release, main, branch and code.
        customReleaseRoot = nextRoot.resolve("custom");
        customMainRoot = releaseRoot.resolve("custom");
        customBranchRoot = branchRoot.resolve("custom");
        customCodeRoot = codeRoot.resolve("custom");

        // The install and utility scripts are .sql in both formats; only the folder their
        // templates come from changes with the format.
        installSql = distRoot.resolve("install.sql");
        preCheckSql = utilRoot.resolve("prechecks.sql");
        compileSql = utilRoot.resolve("recompile.sql");
        installSqlResource = templates.resolve("install.sql");
        preCheckSqlResource = templates.resolve("prechecks.sql");
        compileSqlResource = templates.resolve("recompile.sql");

        // These are bare relative names. A caller must resolve them against envRoot, so
        // envRoot.resolve(defaultProperties) gives dist/env/default.properties.
        defaultProperties = Path.of("default.properties");
        undefineDefaultProperties = Path.of("undefine.sql");
        defaultPropertiesResource = templates.resolve("default.properties");
    }

    /**
     * Nothing is resolved until build. Each call to build makes a new instance and reads the
     * format setting again.
     */
    public static Builder builder(Path root, String branch) {
        return new Builder(root, branch);
    }

    public static class Builder {
        private final Path root;
        private final String branch;

        Builder(Path root, String branch) {
            this.root = root;
            this.branch = branch;
        }

        public StagePaths build() {
            return new StagePaths(root, branch);
        }
    }
}
