/*
 * Keeps a project's six stage changelogs (main, release, stage, code, apex, ords) as cached text
 * in a StageChangeLogs holder and writes them back to the files that StagePaths names. initialize
 * makes the folders, runs the main log through createController, loads the other logs that already
 * exist on disk and fills the util, install and properties templates. After that, saveChangeLog
 * writes a staged file and passes its include row to the log whose root holds it. initLog creates
 * any log still missing from the cache, together with its parent log. saveController writes a log
 * back, sorting the stage and code logs unless noReSort is set. partialNextToRelease and
 * promoteNextToRelease move work from the next folder into a versioned release folder and rewrite
 * the main log's row for it.
 */
package oracle.dbtools.extension.project.commands.stage.services;

import com.google.common.base.Throwables;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import lombok.NonNull;
import lombok.Setter;

import oracle.dbtools.extension.project.commands.stage.StageHelpers;
import oracle.dbtools.extension.project.commands.stage.StageMessages;
import oracle.dbtools.extension.project.commands.stage.context.StageChangeLogs;
import oracle.dbtools.extension.project.commands.stage.context.StagePaths;
import oracle.dbtools.extension.project.commands.stage.sorters.AbstractChangeLogSorter;
import oracle.dbtools.extension.project.commands.stage.sorters.SqlChangeLogSorter;
import oracle.dbtools.extension.project.commands.stage.sorters.XmlChangeLogSorter;
import oracle.dbtools.extension.project.core.config.ProjectConfig;
import oracle.dbtools.extension.project.core.exceptions.ChangeLogRowExistsException;
import oracle.dbtools.extension.project.core.exceptions.ChangeLogServiceException;
import oracle.dbtools.extension.project.core.exceptions.CreateFileException;
import oracle.dbtools.extension.project.core.exceptions.ReleaseProcessException;
import oracle.dbtools.extension.project.core.messages.GeneralMessages;
import oracle.dbtools.extension.project.core.settings.ProjectSettings;
import oracle.dbtools.extension.project.core.utils.ProjectFileUtils;
import oracle.dbtools.extension.project.core.utils.ProjectUtils;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.util.Pair;
import oracle.dbtools.versions.SQLclVersion;

import org.apache.commons.io.FileUtils;

@SuppressWarnings("unused")
public class StageChangelogService {
    
    // Patterns to remove existing action attributes
    private static final Pattern SQL_ACTION = Pattern.compile("--\\s*action=\".+?\"\\s*");
    /**
     * Matches a whole XML comment of the form "<!-- action="..." -->". The lazy .*? also accepts
     * an empty value. Like SQL_ACTION, it is used only to strip the action before containment
     * checks.
     */
    private static final Pattern XML_ACTION = Pattern.compile("<!--\\s*action=\".*?\"\\s*-->");


    /**
     * This is the opening text of every XML row that getChangeLogRow builds.
     */
    public static final String INCLUDE_FILE = "<include file=\"";

    /**
     * Holds the stage layout that every ChangeLogKind reads through its getter functions.
     */
    StagePaths paths;
    /**
     * Holds the cached text of each log. A null entry means the log has been neither loaded nor
     * created, and initLog uses that to decide whether to call createController.
     */
    StageChangeLogs stageLogs;
    /**
     * When true, shouldSort returns false, so saveController writes the stage and code logs
     * exactly as given.
     */
    @Setter
    private boolean noReSort = false;

    protected StagePaths getPaths() { return paths; }

    public StageChangeLogs getStageLogs() { return stageLogs; }

    /**
     * Nothing is read from disk here. The cache is filled later by initialize (loadController) or
     * by initLog (createController).
     */
    public StageChangelogService(StagePaths paths) {
        this.paths = paths;
        this.stageLogs = new StageChangeLogs(paths);
    }

    /**
     * Adds a row to the release log after initLog("RELEASE") has made sure the release and main
     * logs exist. The presence test uses the short row without its action, so the same file is
     * found whatever action it was staged with. A CODE row goes at the end of the log, before the
     * closing tag. Every other type goes at the CHANGES marker, so those rows keep the order in
     * which they were staged.
     */
    protected void addReleaseRow(String changeRow, StageChangelogService service, String type) throws ChangeLogServiceException, CreateFileException {
        initLog("RELEASE");
        String log = ChangeLogKind.RELEASE.getLog(service.getStageLogs());
        //get the short changelog row that is the include only
        String shortRow = service.getShortChangelogRow(changeRow);
        // If stripping the action leaves nothing, the call is retried with trailing line breaks
        // removed first.
        if (shortRow == null || shortRow.isEmpty()) {
            shortRow = service.getShortChangelogRow(trimTrailingLineBreaks(changeRow));
        }
        // A null log also enters this block. The inner test then separates a duplicate, which is
        // only logged, from a missing log, which throws.
        if (log == null || log.contains(shortRow)) {

            if (log != null && log.contains(shortRow)) {
                GeneralMessages.debugMessage("skipping row " + shortRow + " it already exists in the code changelog as this is a modify");
            } else {
                // throwBadChangeRowException always throws, so the return below is reached only on
                // the duplicate path.
                service.throwBadChangeRowException(changeRow, service.getPaths().getReleaseChangeLog());
            }
            return;
        }
        if (type.equals("CODE")) {
            ChangeLogKind.RELEASE.setLog(service.getStageLogs(), service.insertBeforeClosingTag(log, changeRow));
        } else {
            ChangeLogKind.RELEASE.setLog(service.getStageLogs(), service.insertChangeRow(log, changeRow));
        }
        // The text is read back from the cache after setLog, so saveController writes what was
        // just stored.
        service.saveController(ChangeLogKind.RELEASE.getLogPath(service.getPaths()), ChangeLogKind.RELEASE.getLog(service.getStageLogs()));
    }

    /**
     * insertBeforeClosingTag returns the main log unchanged when it already holds the exact row,
     * so repeating a call adds nothing.
     */
    protected void addMainRow(String changeRow) throws ChangeLogServiceException, CreateFileException {
        initLog("MAIN");
        saveController(getPaths().getMainChangeLog(), insertBeforeClosingTag(getStageLogs().getMainCLog(), changeRow));
    }
    
    /**
     * Makes a custom SQL file for a level (RELEASE, MAIN, STAGE or CODE, in any case), fills its
     * template and adds its row to that level's changelog. An existing file stops the call. The
     * ADD_CUSTOM_FILE_EXISTS exception is caught below and rewrapped, so it reaches the caller
     * inside FAILED_CREATE_CUSTOM_FILE. Exceptions from adding the row of any other type pass
     * through unwrapped.
     */
    public void createCustomFile(String name, String level) throws ChangeLogServiceException, CreateFileException, ChangeLogRowExistsException {
        // Check name is valid sanitize
        name = ProjectFileUtils.sanitizeFileName(ProjectFileUtils.addExtensionIfDoesNotExist(name, ".sql"));
        
        // Validate and get configuration for the level
        CustomFileConfig config = getCustomFileConfig(level);
        // A level outside the four cases gives a null config, including APEX and ORDS. A null
        // level fails earlier, at toUpperCase.
        if (config == null) {
            throw new ChangeLogServiceException(StageMessages.format("INVALID_CUSTOM_FILE_LEVEL", level));
        }
        
        Path customFile = config.customFileRoot.resolve(name);
        Path changeLog = config.changeLog;
        
        try {
            // The folder is created before the existence check, so a new level root gets its
            // directory message even when the file turns out to exist.
            initDirectory(config.customFileRoot);
            
            if (customFile.toFile().exists()) {
                throw new CreateFileException(StageMessages.format("ADD_CUSTOM_FILE_EXISTS", customFile.toString(), customFile));
            }
            
            // Create file using template
            Pair<Path, String> chLog = StageHelpers.createFileUsingTemplate(customFile.getParent(), customFile.toFile().getName(), paths.getCustomChangeLogResource().toString());
            // The template's text comes back in the pair's value. It is filled here and then
            // written over the file the template helper made, at the pair's key.
            String userFile = getUserFile(chLog, changeLog, customFile);
            FileUtils.writeStringToFile(chLog.getKey().toFile(), userFile, StandardCharsets.UTF_8);

            // Add the changelog row
            getChangeLogKind(changeLog).insertOrAddRow(getChangeLogRow(changeLog.getParent(), chLog.getKey(), null), this);
            
        } catch (CreateFileException | IOException e) {
            throw new CreateFileException(StageMessages.format("FAILED_CREATE_CUSTOM_FILE", e.getMessage()));
        }
    }

    /**
     * Pairs the folder where a level's custom files live with the changelog that receives their
     * rows.
     */
    private record CustomFileConfig(Path customFileRoot, Path changeLog) {}

    private CustomFileConfig getCustomFileConfig(String level) {
        return switch (level.toUpperCase()) {
            case "RELEASE" -> new CustomFileConfig(paths.getCustomReleaseRoot(), paths.getReleaseChangeLog());
            case "MAIN" -> new CustomFileConfig(paths.getCustomMainRoot(), paths.getMainChangeLog());
            case "STAGE" -> new CustomFileConfig(paths.getCustomBranchRoot(), paths.getStageChangeLog());
            case "CODE" -> new CustomFileConfig(paths.getCustomCodeRoot(), paths.getCodeChangeLog());
            default -> null;
        };
    }

    /**
     * Fills the custom file template. <name> becomes the fixed author, <id> a new GUID from
     * StageHelpers, <logical> the file's path relative to the changelog's folder, and <source> its
     * path relative to the project root. For example, with the changelog in r/x and the file at
     * r/x/custom/a.sql, <logical> becomes custom/a.sql.
     */
    @NonNull
    private String getUserFile(Pair<Path, String> chLog, Path changeLog, Path customFile) {
        String userFile = chLog.getValue();
        String author = "SqlCl";
        userFile = userFile.replace("<name>", author);
        String id = StageHelpers.getGuid();
        userFile = userFile.replace("<id>", id);
        userFile = userFile.replace("<logical>", changeLog.getParent().relativize(customFile).toString());
        userFile = userFile.replace("<source>", paths.getRoot().relativize(customFile).toString());
        return userFile;
    }

    /**
     * Searches the kinds in declaration order and returns the first whose path equals logPath. The
     * comparison is exact Path equality with no normalisation, so an equivalent path spelled
     * differently is not found and leads to IllegalArgumentException.
     */
    public ChangeLogKind getChangeLogKind(Path logPath) {
        return Arrays.stream(ChangeLogKind.values())
                .filter(kind -> kind.getLogPath(this.paths).equals(logPath))
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Unsupported changelog path: " + logPath));
    }

    /**
     * Maps a path to its kind. A path that belongs to no kind throws IllegalArgumentException
     * before anything is read.
     */
    private void loadController(Path log) throws CreateFileException {
        ChangeLogKind kind = getChangeLogKind(log);
        loadController(kind);
    }

    /**
     * Creates a log from its template and links it into its parent log. Every kind except MAIN has
     * needsPostCreate set, so creation chains upward. For example, creating STAGE calls
     * addReleaseRow, whose initLog("RELEASE") creates RELEASE if it is still null. That creation
     * calls addMainRow, whose initLog("MAIN") creates MAIN, and the chain stops there. Any failure
     * in the chain is rewrapped as CHANGELOG_ERROR.
     */
    private void createController(Path log) throws ChangeLogServiceException, CreateFileException {

        if (!log.toFile().exists()) {
            try {
                // Records whether the folder existed beforehand, so the directory message is
                // printed only for a folder this call created.
                boolean update = log.getParent().toFile().exists();
                FileUtils.createParentDirectories(log.toFile());
                if (!update) {
                    GeneralMessages.createDirMsg(ProjectConfig.getCurrentWorkingProjectRoot().relativize(log.getParent()).toString());
                }
            } catch (Exception e) {
                throw new CreateFileException(Throwables.getStackTraceAsString(e));
            }
        }

        try {
            ChangeLogKind kind = getChangeLogKind(log);
            Pair<Path, String> created = StageHelpers.createFileUsingTemplate(kind.getLogRoot(getPaths()), kind.getLogName(getPaths()), kind.getCreateResource(getPaths()));
            // The cache is set only when the template helper returned text. A null value leaves
            // the entry null, and a later initLog would call createController again.
            if (created.getValue() != null) {
                kind.setLog(getStageLogs(), created.getValue());
            }

            if (kind.needsPostCreate()) {
                switch (kind) {
                    case STAGE, CODE -> {
                        // Rows for stage and code are made relative to the release log's folder,
                        // and rows for release, apex and ords relative to the main log's folder,
                        // because each row is read from its parent log's location.
                        String changeLogRow = getChangeLogRow(ChangeLogKind.RELEASE.getLogRoot(getPaths()), kind.getLogPath(getPaths()), null);
                        addReleaseRow(changeLogRow, this, kind.getKindName());
                    }
                    case RELEASE, APEX, ORDS -> addMainRow(getChangeLogRow(ChangeLogKind.MAIN.getLogRoot(getPaths()), kind.getLogPath(getPaths()), null));
                }
            }
        } catch (Exception e) {
            throw new ChangeLogServiceException(StageMessages.format("CHANGELOG_ERROR", log, e.getMessage()));
        }
    }

    /**
     * Reads an existing log into the cache. A missing file leaves the cache entry untouched, so a
     * later initLog creates that log instead.
     */
    private void loadController(ChangeLogKind kind) throws CreateFileException {
        if (kind.getLogPath(paths).toFile().exists()) {
            try {
                kind.setLog(getStageLogs(), FileUtils.readFileToString(kind.getLogPath(paths).toFile(), StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new CreateFileException(Throwables.getStackTraceAsString(e));
            }
        }
    }

    /**
     * Rewrites every active log through saveController. That sorts the stage and code logs, unless
     * noReSort is set, and writes only logs whose text changed.
     */
    public void sortChangeLogs() throws ChangeLogServiceException {
        for (Pair<Path, String> log : stageLogs.getActiveLogs(this.getPaths())) {
            this.saveController(log.getKey(), log.getValue());
        }
    }

    /**
     * Only the stage and code logs are sorted. A path that belongs to no kind throws
     * IllegalArgumentException from getChangeLogKind.
     */
    private boolean shouldSort(Path log) {
        ChangeLogKind kind = getChangeLogKind(log);
        return (kind == ChangeLogKind.STAGE || kind == ChangeLogKind.CODE) && !noReSort;
    }

    /**
     * Folders come first so that the later template and log writes have somewhere to go. Only the
     * main log is created here; the other logs are only loaded if present, and initLog creates
     * them on demand. The util and install files are made only when missing.
     */
    public void initialize() throws ChangeLogServiceException, CreateFileException {

        //validate directories
        if (paths.getDistRoot() != null) initDirectory(paths.getDistRoot());

        if (paths.getEnvRoot() != null) initDirectory(paths.getEnvRoot());

        if (paths.getSrcRoot() != null) initDirectory(paths.getSrcRoot());
        if (paths.getDbSrcRoot() != null) initDirectory(paths.getDbSrcRoot());

        if (paths.getUtilRoot() != null) initDirectory(paths.getUtilRoot());

        //validate logs
        if (paths.getMainChangeLog() != null) createController(paths.getMainChangeLog());
        // Each call maps the path to its kind before reading, so these paths must equal the paths
        // the kinds return.
        if (paths.getReleaseChangeLog() != null) loadController(paths.getReleaseChangeLog());
        if (paths.getStageChangeLog() != null) loadController(paths.getStageChangeLog());
        if (paths.getCodeChangeLog() != null) loadController(paths.getCodeChangeLog());
        if (paths.getApexChangeLog() != null) loadController(paths.getApexChangeLog());
        if (paths.getOrdsChangeLog() != null) loadController(paths.getOrdsChangeLog());

        //validate utils
        Map<String, String> replacements = buildSchemaReplacements(ProjectConfig.getCurrentContext());
        // %SCHEMAS% is already in the map at this point and can throw INVALID_SCHEMAS. When the
        // util templates are filled, the map holds only that key.
        if (!paths.getPreCheckSql().toFile().exists()) {
            StageHelpers.createFileUsingTemplate(paths.getUtilRoot(), paths.getPreCheckSql().getFileName().toString(), paths.getPreCheckSqlResource().toString(), replacements);
        }
        if (!paths.getCompileSql().toFile().exists()) {
            StageHelpers.createFileUsingTemplate(paths.getUtilRoot(), paths.getCompileSql().getFileName().toString(), paths.getCompileSqlResource().toString(), replacements);
        }

        //Create Default Properties File
        replacements.put("%CURRENT_VERSION%", SQLclVersion.getSQLclVersion());
        // %CURRENT_VERSION% was put into the map after the util templates were filled, so only the
        // install template here receives it.
        initInstallFile(replacements);

        List<String> schemas = ProjectSettings.getSettingAsList("schemas");
        // With no schemas the properties files come from templates. Otherwise their content is
        // generated from the schema list. The undefine file is made only when its resource is
        // configured.
        if (schemas.isEmpty()) {
            StageHelpers.createFileUsingTemplate(paths.getEnvRoot(), paths.getDefaultProperties().toString(), paths.getDefaultPropertiesResource().toString());
            if (paths.getUndefineDefaultPropertiesResource() != null) {
                StageHelpers.createFileUsingTemplate(paths.getEnvRoot(), paths.getUndefineDefaultProperties().toString(), paths.getUndefineDefaultPropertiesResource().toString());
            }
        } else {
            ProjectFileUtils.createFileWithContent(Paths.get(paths.getEnvRoot().toString(), paths.getDefaultProperties().toString()), ProjectUtils.getDefaultPropertiesFileContent(schemas));
            if (paths.getUndefineDefaultPropertiesResource() != null) {
                ProjectFileUtils.createFileWithContent(Paths.get(paths.getEnvRoot().toString(), paths.getUndefineDefaultProperties().toString()), ProjectUtils.getUndefineDefaultPropertiesFileContent(schemas));
            }
        }

    }


    /**
     * An existing install file is left as it is, so later edits by the user survive initialize.
     */
    private void initInstallFile(Map<String, String> replacements) throws CreateFileException {
        if (paths.getInstallSql().toFile().exists()) return;
        String resource = paths.getInstallSqlResource().toString();
        StageHelpers.createFileUsingTemplate(paths.getDistRoot(), paths.getInstallSql().getFileName().toString(), resource, replacements);
    }

    /**
     * Creates the log for logType and its parent whenever their cached text is null. The test is
     * on the cache, not on the file, so a log on disk that initialize did not load goes through
     * createController anyway. The parent is usually created during the child's own post-create
     * step, so the second pass of the loop then finds it already set. An unknown logType creates
     * nothing.
     */
    private void initLog(String logType) throws ChangeLogServiceException, CreateFileException {
        List<ChangeLogKind> kindsToInit = getChangeLogKindsToInit(logType);

        for (ChangeLogKind kind : kindsToInit) {
            if (kind.getLog(getStageLogs()) == null) {
                createController(kind.getLogPath(getPaths()));
            }
        }
    }

    /**
     * Gives the kind followed by its parent: RELEASE, APEX and ORDS hang under MAIN, and STAGE and
     * CODE under RELEASE. MAIN alone gives a list of one, and an unknown name gives an empty list.
     */
    private List<ChangeLogKind> getChangeLogKindsToInit(String logType) {
        ChangeLogKind kind = ChangeLogKind.fromString(logType);
        if (kind == null) return List.of();
        List<ChangeLogKind> kindsToInit = new ArrayList<>();
        kindsToInit.add(kind);
        switch (kind) {
            case RELEASE, APEX, ORDS -> kindsToInit.add(ChangeLogKind.MAIN);
            case STAGE, CODE -> kindsToInit.add(ChangeLogKind.RELEASE);
        }
        return kindsToInit;
    }

    /**
     * Joins the non-empty schema names, lower-cased, with commas and validates the result against
     * the context. For example, ["HR", "", "Sales"] builds "hr,sales," and then "hr,sales" once
     * the last comma is cut.
     */
    private Map<String, String> buildSchemaReplacements(ScriptRunnerContext context) throws CreateFileException {

        List<String> schemas = ProjectSettings.getSettingAsList("schemas");
        Map<String, String> validReplacements = new HashMap<>();
        if (schemas != null && !schemas.isEmpty()) {
            //schemas is a list, rebuild it with a , delimiter
            StringBuilder schemasString = new StringBuilder();
            for (String schema : schemas) {
                if (schema != null && !schema.isEmpty()) {
                    schemasString.append(schema.toLowerCase()).append(",");
                }
            }
            try {
                // When every entry is empty, the builder is empty and substring(0, -1) throws. The
                // catch reports that as INVALID_SCHEMAS, the same as a failed validation. The
                // original cause is dropped.
                String value = schemasString.substring(0, schemasString.length() - 1);
                String validSchemas = ProjectUtils.checkValidSchemas(value, context);
                validReplacements.put("%SCHEMAS%", validSchemas);
            } catch (Exception e) {
                throw new CreateFileException(StageMessages.get("INVALID_SCHEMAS"));
            }
        } else {
            // Without schemas the placeholder becomes empty text, so templates still have it
            // replaced.
            validReplacements.put("%SCHEMAS%", "");
        }

        return validReplacements;
    }


    /**
     * Writes a staged changelog file and then registers its row in the matching stage log. A new
     * file is written and announced. An existing file is rewritten only when its text differs.
     * When the text is unchanged, the method returns before processRow, so no row is added or
     * checked.
     */
    public void saveChangeLog(Path logPath, String logContents, String rowAction) throws ChangeLogServiceException, CreateFileException, ChangeLogRowExistsException {

        try {
            if (logPath == null) {
                throw new ChangeLogServiceException(StageMessages.get("BAD_CHANGELOG_INFO") + "\nNull log");
            }

            if (logContents == null || logContents.isEmpty()) {
                throw new ChangeLogServiceException(StageMessages.get("INVALID_CHANGELOG_DATA"));
            }

            if (!logPath.toFile().exists()) {
                FileUtils.writeStringToFile(logPath.toFile(), logContents, StandardCharsets.UTF_8);
                GeneralMessages.createFileMsg(ProjectConfig.getCurrentWorkingProjectRoot().relativize(logPath).toString());
            } else {
                if (!StageHelpers.filesAreDifferent(logPath, logContents)) {
                    return;
                }
                FileUtils.writeStringToFile(logPath.toFile(), logContents, StandardCharsets.UTF_8);
                GeneralMessages.updateChangeMsg(ProjectConfig.getCurrentWorkingProjectRoot().relativize(logPath).toString());
            }

            // The action is carried into the row by getChangeLogRow. processRow decides which log
            // the row goes to from the file's location.
            processRow(logPath, rowAction);
        } catch (IOException e) {
            throw new ChangeLogServiceException(e.getMessage());
        }
    }

    /**
     * Picks the first root that contains logPath, testing branch, code, apex and ords in that
     * order, so a path under two roots goes to the first one tested. Normalize removes "." and
     * ".." segments, and startsWith compares whole path elements rather than characters. The row
     * is made relative to the root that matched. row and log are declared outside the try so that
     * the duplicate handler can report them.
     */
    private void processRow(Path logPath, String rowAction) throws ChangeLogServiceException, CreateFileException {
        String row = "";
        String log = "";
        try {
            if (logPath.normalize().startsWith(paths.getBranchRoot().normalize())) {
                log = "STAGE";
                initLog(log);
                row = getChangeLogRow(getPaths().getBranchRoot(), logPath, rowAction);
                ChangeLogKind.STAGE.insertOrAddRow(row, this);
            } else if (logPath.normalize().startsWith(paths.getCodeRoot().normalize())) {
                log = "CODE";
                initLog(log);
                row = getChangeLogRow(getPaths().getCodeRoot(), logPath, rowAction);
                ChangeLogKind.CODE.insertOrAddRow(row, this);
            } else if (logPath.normalize().startsWith(paths.getApexRoot().normalize())) {
                log = "APEX";
                initLog(log);
                row = getChangeLogRow(getPaths().getApexRoot(), logPath, rowAction);
                ChangeLogKind.APEX.insertOrAddRow(row, this);
            } else if (logPath.normalize().startsWith(paths.getOrdsRoot().normalize())) {
                log = "ORDS";
                initLog(log);
                row = getChangeLogRow(getPaths().getOrdsRoot(), logPath, rowAction);
                ChangeLogKind.ORDS.insertOrAddRow(row, this);
            } else {
                throw new ChangeLogServiceException(StageMessages.get("BAD_CHANGELOG_INFO"));
            }
        } catch (ChangeLogRowExistsException re) {
            GeneralMessages.debugMessage("Duplicate row skipped in " + log + " changelog. Skipped row was: \n" + row);
        }
    }

    /**
     * Writes a controller log and keeps the cache in step with the file. The sorter matches the
     * stage type: SQL or XML. Stage and code logs are sorted before writing unless noReSort is
     * set. The cache is updated only when the file was actually rewritten. Every failure,
     * including an unknown path, becomes ChangeLogServiceException carrying the full stack trace
     * as its message.
     */
    private void saveController(Path log, String data) throws ChangeLogServiceException {
        if (log == null) throw new ChangeLogServiceException(StageMessages.get("BAD_CHANGELOG_INFO") + "\nNull log");
        if (data == null || data.isEmpty()) throw new ChangeLogServiceException(StageMessages.get("INVALID_CHANGELOG_DATA"));

        // Choose appropriate sorter based on stage type
        AbstractChangeLogSorter sorter = StageHelpers.isSqlStage() ? new SqlChangeLogSorter() : new XmlChangeLogSorter();

        try {
            if (shouldSort(log)) {
                //We need to sort the file
                String sorted = sorter.sort(data, ProjectConfig.getCurrentContext().getCurrentConnection());
                if (writeLog(log, sorted)) {
                    getChangeLogKind(log).setLog(getStageLogs(), sorted);
                    GeneralMessages.sortChangeMsg(ProjectConfig.getCurrentWorkingProjectRoot().relativize(log).toString());
                }
            } else {
                if (writeLog(log, data)) {
                    getChangeLogKind(log).setLog(getStageLogs(), data);
                    GeneralMessages.updateChangeMsg(ProjectConfig.getCurrentWorkingProjectRoot().relativize(log).toString());
                }
            }
        } catch (Exception e) {
            throw new ChangeLogServiceException(Throwables.getStackTraceAsString(e));
        }
    }

    /**
     * Returns false without touching the file when it already holds this text, and true after
     * writing. Callers use the result to decide whether to update the cache and print a message.
     */
    private boolean writeLog(Path log, String sorted) throws CreateFileException {
        try {
            if (!StageHelpers.filesAreDifferent(log, sorted)) {
                return false;
            }
            FileUtils.writeStringToFile(log.toFile(), sorted, StandardCharsets.UTF_8);
            return true;
        } catch (IOException e) {
            throw new CreateFileException(e.getMessage());
        }
    }

    /**
     * Removes the action attribute from a changelog row for use in contains() checks
     */
    public String getShortChangelogRow(String rowValue) {
        if (rowValue == null) return null;
        // The pattern is chosen by the stage type, not by the form of the row. For example,
        // '<include file="a/b.xml" relativeToChangelogFile="true"/> <!-- action="create" -->'
        // becomes '<include file="a/b.xml" relativeToChangelogFile="true"/>'. In an SQL stage,
        // '@@a/b.sql -- action="drop" ' becomes '@@a/b.sql'.
        String result = StageHelpers.isSqlStage()
                ? SQL_ACTION.matcher(rowValue).replaceAll("")
                : XML_ACTION.matcher(rowValue).replaceAll("");
        
        return result.trim();
    }

    /**
     * Always throws. The return type is void, so callers place this call where control must end.
     */
    private void throwBadChangeRowException(String rowValue, Path logPath) throws ChangeLogServiceException {
        throw new ChangeLogServiceException(StageMessages.format("BAD_CHANGELOG_ROW", rowValue, logPath));
    }

    /**
     * Appends a row at the end of a log. Empty content yields the row on its own, and content that
     * already holds the exact row, action included, comes back unchanged. Otherwise the row goes
     * on its own line before "</databaseChangeLog>", or after the last line when the tag is
     * absent. For example, "<a>\n</databaseChangeLog>\n" with "ROW\n" gives
     * "<a>\nROW\n</databaseChangeLog>".
     */
    private String insertBeforeClosingTag(String content, String relRow) {
        if (content == null || content.isEmpty()) {
            return relRow;
        }
        if (content.contains(relRow)) {
            return content;
        }
        if (content.contains("</databaseChangeLog>")) {
            return trimTrailingLineBreaks(content).replace("</databaseChangeLog>", trimTrailingLineBreaks(relRow) + "\n</databaseChangeLog>");
        }
        return trimTrailingLineBreaks(content) + "\n" + trimTrailingLineBreaks(relRow);
    }

    /**
     * Inserts a row just before the CHANGES marker and keeps the marker, so each later row lands
     * after the earlier ones. "<!--CHANGES-->" is tested first because "--CHANGES" is part of it.
     * Empty content, or content without either marker, throws INVALID_CHANGELOG_DATA.
     */
    private String insertChangeRow(String content, String relRow) throws ChangeLogServiceException {
        if (content == null || content.isEmpty()) {
            throw new ChangeLogServiceException(StageMessages.get("INVALID_CHANGELOG_DATA"));
        }
        if (content.contains(relRow)) {
            return content;
        }
        if (content.contains("<!--CHANGES-->")) {
            return content.replace("<!--CHANGES-->", trimTrailingLineBreaks(relRow) + "\n<!--CHANGES-->");
        }
        if (content.contains("--CHANGES")) {
            return content.replace("--CHANGES", trimTrailingLineBreaks(relRow) + "\n--CHANGES");
        }
        throw new ChangeLogServiceException(StageMessages.get("INVALID_CHANGELOG_DATA"));
    }

    /**
     * Removes only trailing \n and \r characters. Other whitespace stays, so "a\r\n\n" becomes "a"
     * but "a \n" becomes "a ". Null and empty input both give "".
     */
    private String trimTrailingLineBreaks(String value) {
        if (value == null || value.isEmpty()) {
            return "";
        }
        int end = value.length();
        while (end > 0) {
            char ch = value.charAt(end - 1);
            if (ch == '\n' || ch == '\r') {
                end--;
                continue;
            }
            break;
        }
        return value.substring(0, end);
    }


    /**
     * Checks for the full row, action included, unlike the short-row checks elsewhere. An unknown
     * type gives a null kind. With assertions enabled the assert throws an AssertionError, which
     * the catch does not cover. Otherwise the null dereference ends as ChangeLogServiceException,
     * and so does a log whose cached text is still null.
     */
    public boolean isRowInChangelog(String type, String row) throws ChangeLogServiceException {
        try {
            ChangeLogKind kind = ChangeLogKind.fromString(type);
            assert kind != null;
            return kind.getLog(getStageLogs()).contains(row);
        } catch (Exception e) {
            throw new ChangeLogServiceException(e.getMessage());

        }
    }

    public static String getChangeLogRow(Path root, Path dest, String action) {
        if (StageHelpers.isSqlStage()) {
            if (action == null) {
                // no action
                return "@@" + root.relativize(dest);
            } else {
                return "@@" + root.relativize(dest) + " -- action=\"" + transformAction(action) + "\" ";
            }
        } else {
            // The XML form turns backslashes into forward slashes, so the same file gives the same
            // row on every platform. The SQL form keeps the platform separator.
            if (action == null) {
                // no action
                return "<include file=\"" + root.relativize(dest).toString().replace("\\", "/") + "\" relativeToChangelogFile=\"true\"/>";
            } else {
                return "<include file=\"" + root.relativize(dest).toString().replace("\\", "/") + "\" relativeToChangelogFile=\"true\"/> <!-- action=\"" + transformAction(action) + "\" -->";
            }
        }
    }

    /**
     * Maps add to create and delete to drop, ignoring case, and lower-cases modify. Any other
     * value passes through unchanged, so "ADD" gives "create" but "Alter" stays "Alter".
     */
    private static String transformAction(String action) {
        if (action == null) return null;
        if (action.equalsIgnoreCase("add")) return "create";
        if (action.equalsIgnoreCase("modify")) return "modify";
        if (action.equalsIgnoreCase("delete")) return "drop";
        return action;
    }

    /**
     * Creates the folder together with any missing parents. The message is printed only when this
     * call created it.
     */
    private static void initDirectory(Path dir) throws CreateFileException {
        try {
            if (!dir.toFile().exists()) {
                Files.createDirectories(dir);
                GeneralMessages.createDirMsg(ProjectConfig.getCurrentWorkingProjectRoot().relativize(dir).toString());
            }
        } catch (IOException e) {
            throw new CreateFileException(e.getMessage());
        }
    }

    /**
     * Releases only the chosen changes from the current release log into a new version folder.
     * Includes take precedence over excludes when both are given. Change names are compared
     * without regard to case. The next folder and its row in the main log stay, and the new
     * version row is added before that row. Every requested name is validated before anything is
     * moved, so an unknown name leaves the disk untouched.
     */
    @SuppressWarnings("SqlNoDataSourceInspection")
    public void partialNextToRelease(String version, List<String> includes, List<String> excludes) throws ChangeLogServiceException, CreateFileException, ReleaseProcessException {
        Path releasePath = getReleasePath(version);
        try {
            if (releasePath.toFile().exists()) {
                throw new ChangeLogServiceException(StageMessages.format("RELEASE_EXISTS", version));
            }

            // These checks sit inside the try, but only IOException is caught there, so
            // ReleaseProcessException and ChangeLogServiceException reach the caller as thrown.
            if ((includes == null || includes.isEmpty()) && (excludes == null || excludes.isEmpty())) {
                throw new ReleaseProcessException(StageMessages.format("NO_CHANGES_TO_RELEASE"));
            }

            // Initialize logs and check current changelog state
            this.initLog("RELEASE");
            String releaseLog = getStageLogs().getRelCLog();
            // Self-closing include elements or @@ rows; a log without any ends in
            // NO_CHANGES_TO_RELEASE.
            List<String> allIncludes = releaseLog == null ? List.of() : extractIncludeEntries(releaseLog);

            if (allIncludes.isEmpty()) {
                throw new ReleaseProcessException(StageMessages.format("NO_CHANGES_TO_RELEASE"));
            }

            // Separate includes based on include/exclude criteria
            List<String> toRelease = new ArrayList<>();
            List<String> toKeep = new ArrayList<>();

            // An entry outside changes/<name>/ gets "" as its name. In include mode it is never
            // selected. In exclude mode it is released unless "" itself is excluded.
            for (String includeEntry : allIncludes) {
                String changeId = extractChangeFromInclude(includeEntry);
                boolean shouldRelease = false;
                
                if (includes != null && !includes.isEmpty()) {
                    // Include specific changes only
                    shouldRelease = includes.stream().anyMatch(include -> include.equalsIgnoreCase(changeId));
                } else if (excludes != null && !excludes.isEmpty()) {
                    // Include all except excluded changes
                    shouldRelease = excludes.stream().noneMatch(exclude -> exclude.equalsIgnoreCase(changeId));
                }
                
                if (shouldRelease) {
                    toRelease.add(includeEntry);
                } else {
                    toKeep.add(includeEntry);
                }
            }

            GeneralMessages.verboseMessage(StageMessages.format("TRACK_CHANGES_SIZE", allIncludes.size(), toRelease.size(), toKeep.size()));

            // Validate changes found
            Set<String> inc = Set.of();
            // The lower-cased sets match the lower-cased names from extractChangeFromInclude. For
            // example, includes ["A", "b"] against the found set {a} fails with CHANGES_NOT_FOUND
            // listing b.
            Set<String> exc = Set.of();
            if (includes != null) inc = includes.stream().map(String::toLowerCase).collect(Collectors.toSet());
            if (excludes != null) exc = excludes.stream().map(String::toLowerCase).collect(Collectors.toSet());

            validateChangesFound(inc, exc, allIncludes);

            if (toRelease.isEmpty()) {
                throw new ReleaseProcessException(StageMessages.format("NO_CHANGES_TO_RELEASE"));
            }

            // Create release directory
            boolean update = releasePath.toFile().exists();
            // forceMkdir also creates any missing parents. update affects only the directory
            // message.
            FileUtils.forceMkdir(releasePath.toFile());
            if(!update) {
                GeneralMessages.createDirMsg(ProjectConfig.getCurrentWorkingProjectRoot().relativize(releasePath).toString());
            }

            // Move changes for included items that exist in next
            for (String includeEntry : toRelease) {
                // For an entry without a changes folder, the name is "", which makes the source
                // the next root itself and the target the new release path. That target already
                // exists, so the move is skipped.
                String folderName = extractFolderFromInclude(includeEntry);
                Path sourceDir = getPaths().getNextRoot().resolve(folderName);
                Path targetDir = Path.of(releasePath.toString(), folderName);

                // A missing source is skipped silently, and an existing target is never
                // overwritten.
                if (Files.exists(sourceDir) && !Files.exists(targetDir)) {
                    FileUtils.moveDirectory(sourceDir.toFile(), targetDir.toFile());
                    GeneralMessages.moveFolderMsg(getPaths().getRoot().relativize(sourceDir).toString(), getPaths().getRoot().relativize(targetDir).toString());
                }
            }

            // Update next changelog with remaining items
            String oldReleaseChangelog = buildChangelog(toKeep);
            saveController(getPaths().getReleaseChangeLog(), oldReleaseChangelog);

            // Create release changelog with released items
            String releaseChangelog = buildChangelog(toRelease);
            // The new log sits in the version folder under the same file name as the current
            // release log, which is the path getReleaseRow points to.
            Path releaseLogPath = paths.getReleaseRoot().resolve(version).resolve(paths.getReleaseChangeLog().getFileName());
            writeLog(releaseLogPath, releaseChangelog);

            // Add release row to main changelog, before the next row, so releases stay in the
            // order they were made
            String nextRow = getReleaseRow("next");
            // Every occurrence of the next row gets the version row placed before it. If the main
            // log has no next row, replace changes nothing, and the release is not listed there.
            getStageLogs().setMainCLog(getStageLogs().getMainCLog().replace(nextRow, getReleaseRow(version) + "\n" + nextRow));
            saveController(getPaths().getMainChangeLog(), getStageLogs().getMainCLog());

        } catch (IOException e) {
            throw new CreateFileException(e.getMessage());
        }
    }

    /**
     * Reads the template each time and joins the entries with "\n". The trim removes the final
     * newline and any whitespace around the block.
     */
    private String buildChangelog(List<String> includeEntries) throws IOException {
        String template = ProjectFileUtils.getResourcesFileContent(paths.getReleaseChangeLogResource());
        StringBuilder includes = new StringBuilder();
        for (String entry : includeEntries) {
            includes.append(entry).append("\n");
        }
        String entries = includes.toString().trim();
        // Any template holding "<!--CHANGES-->" also holds "--CHANGES", so XML templates always
        // take this branch. The entries go before the marker, which stays, so that the rows staged
        // later still find it.
        if (template.contains("<!--CHANGES-->") && template.contains("--CHANGES")) {
            return template.replace("<!--CHANGES-->", entries.isEmpty() ? "<!--CHANGES-->" : entries + "\n<!--CHANGES-->");
        }
        if (template.contains("<!--CHANGES-->") && !entries.isEmpty()) {
            return template.replace("<!--CHANGES-->", entries);
        }
        // An SQL template keeps its "--CHANGES" marker after the entries. For example, entries
        // "@@changes/a/x.sql" and "@@changes/b/y.sql" become those two lines followed by
        // "--CHANGES".
        if (template.contains("--CHANGES") && !entries.isEmpty()) {
            return template.replace("--CHANGES", entries + "\n--CHANGES");
        }
        // A template without any marker gets the entries appended after the platform line
        // separator. Empty entries leave the template as it is.
        if (entries.isEmpty()) {
            return template;
        }
        return template + System.lineSeparator() + entries;
    }

    private String extractFolderFromInclude(String includeEntry) {
        // Extract folder "changes/<change>" from patterns like: file="changes/<change>/release.changelog.xml" or @@changes/<change>/...
        Pattern pattern = Pattern.compile("(?:file=\"|@@)(changes/[^/]+)/");
        Matcher matcher = pattern.matcher(includeEntry);
        if (matcher.find()) {
            return matcher.group(1);
        }
        return "";
    }

    /**
     * Validates the include set when it is non-empty, and the exclude set otherwise. When both are
     * empty, nothing is requested and the check passes.
     */
    private void validateChangesFound(Set<String> includes, Set<String> excludes, List<String> allIncludes) throws ReleaseProcessException {
        Set<String> foundChanges = allIncludes.stream().map(this::extractChangeFromInclude).map(String::toLowerCase).collect(Collectors.toSet());
        Set<String> requestedChanges = !includes.isEmpty() ? includes : excludes;
        Set<String> notFound = new HashSet<>(requestedChanges);
        notFound.removeAll(foundChanges);
        if (!notFound.isEmpty()) {
            throw new ReleaseProcessException(StageMessages.format("CHANGES_NOT_FOUND", String.join(", ", notFound)));
        }
    }

    private String extractChangeFromInclude(String includeEntry) {
        // Extract change name from patterns like: "changes/<change>/release.changelog.xml"
        Pattern pattern = Pattern.compile("(?:file=\"|@@)changes/([^/]+)/");
        Matcher matcher = pattern.matcher(includeEntry);
        if (matcher.find()) {
            return matcher.group(1).toLowerCase();
        }
        return "";
    }

    /**
     * Matches include elements with file first and relativeToChangelogFile="true" second, and the
     * @@ rows of an sql stage. A trailing action comment is not captured.
     */
    private List<String> extractIncludeEntries(String changelogContent) {
        List<String> includes = new ArrayList<>();
        
        // Match full include elements including relativeToChangelogFile attribute, or @@ rows
        Pattern pattern = Pattern.compile("<include\\s+file=\"[^\"]+\"\\s+relativeToChangelogFile=\"true\"\\s*/>|(?m)^@@\\S+");
        // (?m) makes ^ match at the start of each line, so an @@ row is taken only when it begins
        // its line; leading spaces exclude it. \S+ stops at the first whitespace. Entries come
        // back in the order they appear in the log, so the rebuilt logs keep that order.
        Matcher matcher = pattern.matcher(changelogContent);
        
        while (matcher.find()) {
            includes.add(matcher.group());
        }
        return includes;
    }

    /**
     * Moves the whole next folder to the version folder and swaps the next row in the main log for
     * the version row. Unlike partialNextToRelease, it keeps no next row and creates no new next
     * folder or log. An existing version folder stops the call before anything moves.
     */
    @SuppressWarnings("SqlNoDataSourceInspection")
    public void promoteNextToRelease(String version) throws ChangeLogServiceException, CreateFileException {
        try {
            Path releasePath = getReleasePath(version);
            if (releasePath.toFile().exists()) {
                throw new ChangeLogServiceException(StageMessages.format("RELEASE_EXISTS", version));
            }

            FileUtils.moveDirectory(getPaths().getNextRoot().toFile(), releasePath.toFile());
            GeneralMessages.moveFolderMsg(getPaths().getRoot().relativize(getPaths().getNextRoot()).toString(),getPaths().getRoot().relativize(releasePath).toString());

            String currRow = getReleaseRow("next");
            String relRow = getReleaseRow(version);

            getStageLogs().setMainCLog(getStageLogs().getMainCLog().replace(currRow, relRow));
            saveController(getPaths().getMainChangeLog(), getStageLogs().getMainCLog());
        } catch (IOException e) {
            throw new CreateFileException(Throwables.getStackTraceAsString(e));
        }
    }

    /**
     * The main changelog's row of a release, in the form of the stage type: "1.2" gives
     * '<include file="1.2/release.changelog.xml" relativeToChangelogFile="true"/>', or
     * '@@1.2/release.changelog.sql' in an SQL stage.
     */
    private String getReleaseRow(String version) {
        // The row is made relative to the release root, the folder the main log's release rows are
        // written against.
        return getChangeLogRow(getPaths().getReleaseRoot(), getPaths().getReleaseRoot().resolve(version).resolve(getPaths().getReleaseChangeLog().getFileName()), null);
    }

    /**
     * Joins the version onto the release root as a string, so a version that contains separators
     * gives a nested folder.
     */
    private Path getReleasePath(String version) {
        return Paths.get(getPaths().getReleaseRoot().toString(), version);
    }

    /**
     * Each kind binds one log's path, template resource and cache accessors. getChangeLogKind
     * relies on the declaration order. Only MAIN uses the four-argument constructor, so it is the
     * only kind without a post-create link to a parent.
     */
    public enum ChangeLogKind {
        MAIN(StagePaths::getMainChangeLog,
                StagePaths::getMainChangeLogResource,
                StageChangeLogs::setMainCLog,
                StageChangeLogs::getMainCLog),

        RELEASE(StagePaths::getReleaseChangeLog,
                StagePaths::getReleaseChangeLogResource,
                StageChangeLogs::setRelCLog,
                StageChangeLogs::getRelCLog,
                true),

        STAGE(StagePaths::getStageChangeLog,
                StagePaths::getStageChangeLogResource,
                StageChangeLogs::setStageCLog,
                StageChangeLogs::getStageCLog,
                true),

        CODE(StagePaths::getCodeChangeLog,
                StagePaths::getCodeChangeLogResource,
                StageChangeLogs::setCodeCLog,
                StageChangeLogs::getCodeCLog,
                true),
        APEX(StagePaths::getApexChangeLog,
                StagePaths::getApexChangeLogResource,
                StageChangeLogs::setApexCLog,
                StageChangeLogs::getApexCLog,
                true),
        ORDS(StagePaths::getOrdsChangeLog,
                StagePaths::getOrdsChangeLogResource,
                StageChangeLogs::setOrdsCLog,
                StageChangeLogs::getOrdsCLog,
                true);

        /**
         * Both fragments build the debug line for a skipped row. CODE and APEX use the same text.
         */
        public static final String SKIPPING_ROW = "skipping row ";
        public static final String IT_ALREADY_EXISTS_IN_THE_CODE_CHANGELOG_AS_THIS_IS_A_MODIFY = " it already exists in the code changelog as this is a modify";
        /**
         * This is package-visible, unlike the other functions, and reads the log's file path from
         * StagePaths.
         */
        final Function<StagePaths, Path> logGetter;
        private final Function<StagePaths, Path> resourceGetter;
        private final BiConsumer<StageChangeLogs, String> setter;
        private final Function<StageChangeLogs, String> getter;
        /**
         * Tells createController whether a newly created log must be listed in its parent log.
         */
        private final boolean needsPostCreate;

        /**
         * Adds a row at the end of this kind's log and writes it directly. initLog runs first so
         * the log exists and is cached. A null log, or one already holding the short row, is
         * handled case by case. In release isolation a CODE row is skipped silently, even when the
         * log is null. An APEX duplicate is skipped. Other duplicates throw
         * ChangeLogRowExistsException. A null log throws a bad-row exception.
         */
        public void insertOrAddRow(String changeRow, StageChangelogService service) throws ChangeLogServiceException, CreateFileException, ChangeLogRowExistsException {
            // First call initLog to load/create the changelogs, then getLog() to get the content
            service.initLog(getKindName());
            String log = getLog(service.getStageLogs());
            if (log == null || log.contains(service.getShortChangelogRow(changeRow))) {
                if (StageHelpers.isReleaseIsolation() && name().equals("CODE")) {
                    GeneralMessages.debugMessage(SKIPPING_ROW + service.getShortChangelogRow(changeRow) + IT_ALREADY_EXISTS_IN_THE_CODE_CHANGELOG_AS_THIS_IS_A_MODIFY);
                    return;
                }
                if (name().equals("APEX") && log != null && log.contains(service.getShortChangelogRow(changeRow))) {
                    GeneralMessages.debugMessage(SKIPPING_ROW + service.getShortChangelogRow(changeRow) + IT_ALREADY_EXISTS_IN_THE_CODE_CHANGELOG_AS_THIS_IS_A_MODIFY);
                    return;
                }
                if (log != null && log.contains(service.getShortChangelogRow(changeRow))) {
                    throw new ChangeLogRowExistsException(changeRow, getLogPath(service.getPaths()));
                }
                service.throwBadChangeRowException(changeRow, getLogPath(service.getPaths()));
            }
            // saveLog writes the file unconditionally and bypasses saveController, so there is no
            // sorting and no difference check. The update message is printed before the write
            // happens.
            setLog(service.getStageLogs(), service.insertBeforeClosingTag(log, changeRow));
            GeneralMessages.updateChangeMsg(ProjectConfig.getCurrentWorkingProjectRoot().relativize(getLogPath(service.getPaths())).toString());
            saveLog(getLog(service.getStageLogs()), getLogPath(service.getPaths()));
        }

        /**
         * Sets needsPostCreate to false.
         */
        ChangeLogKind(Function<StagePaths, Path> logGetter,
                      Function<StagePaths, Path> resourceGetter,
                      BiConsumer<StageChangeLogs, String> setter,
                      Function<StageChangeLogs, String> getter) {
            this(logGetter, resourceGetter, setter, getter, false);
        }

        ChangeLogKind(Function<StagePaths, Path> logGetter,
                      Function<StagePaths, Path> resourceGetter,
                      BiConsumer<StageChangeLogs, String> setter,
                      Function<StageChangeLogs, String> getter,
                      boolean needsPostCreate) {
            this.logGetter = logGetter;
            this.resourceGetter = resourceGetter;
            this.setter = setter;
            this.getter = getter;
            this.needsPostCreate = needsPostCreate;
        }

        /**
         * Matching ignores case, and any other name gives null. A null argument throws at
         * toUpperCase.
         */
        protected static ChangeLogKind fromString(String kind) {
            return switch (kind.toUpperCase()) {
                case "MAIN" -> MAIN;
                case "RELEASE" -> RELEASE;
                case "STAGE" -> STAGE;
                case "CODE" -> CODE;
                case "APEX" -> APEX;
                case "ORDS" -> ORDS;
                default -> null;
            };
        }

        /**
         * The folder that holds the log. Templates are created there, and child rows are made
         * relative to it.
         */
        Path getLogRoot(StagePaths stagePaths) {
            return logGetter.apply(stagePaths).getParent();
        }

        String getLogName(StagePaths stagePaths) {
            return logGetter.apply(stagePaths).getFileName().toString();
        }

        /**
         * Returns the same upper-case name that fromString accepts, so initLog(getKindName())
         * resolves back to this kind.
         */
        String getKindName() {
            return this.name();
        }

        public Path getLogPath(StagePaths stagePaths) {
            return logGetter.apply(stagePaths);
        }

        /**
         * The template resource is passed on as a string for StageHelpers.createFileUsingTemplate.
         */
        String getCreateResource(StagePaths stagePaths) {
            return resourceGetter.apply(stagePaths).toString();
        }

        void setLog(StageChangeLogs logs, String log) {
            setter.accept(logs, log);
        }

        public String getLog(StageChangeLogs logs) {
            return getter.apply(logs);
        }

        boolean needsPostCreate() {
            return needsPostCreate;
        }

        /**
         * Writes without comparing to the current file. An IOException becomes
         * FAILED_TO_WRITE_CHANGELOG with its message.
         */
        void saveLog(String log, Path logPath) throws CreateFileException {
            try {
                FileUtils.writeStringToFile(logPath.toFile(), log, StandardCharsets.UTF_8);
            } catch (IOException e) {
                throw new CreateFileException(StageMessages.format("FAILED_TO_WRITE_CHANGELOG", e.getMessage()));
            }
        }

    }
}
