/*
 * Turns Git-detected database object changes into Liquibase formatted-SQL changelogs, and promotes
 * staged changes into a named release. The constructor resolves stage paths from the current Git
 * branch and checks the format of any existing install script. It then builds one StageContext,
 * which every later method reads through getPaths, getCtx and getLogService. stageStartProcessing
 * is the main entry: for each action it validates or repairs snapshot hashes, drops redundant body
 * deletes, and generates and saves one changelog per entry, collecting drops and errors. After all
 * actions it stages APEX and ORDS exports found under the source tree and asks the changelog
 * service to re-sort.
 */
package oracle.dbtools.extension.project.commands.stage;

import com.google.common.base.Throwables;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.Getter;

import oracle.arbori.util.DictionaryViews;
import oracle.dbtools.app.SqlRecognizer;
import oracle.dbtools.extension.project.commands.export.DbmsMetadata;
import oracle.dbtools.extension.project.commands.export.ExportCommand;
import oracle.dbtools.extension.project.commands.stage.context.StageContext;
import oracle.dbtools.extension.project.commands.stage.context.StagePaths;
import oracle.dbtools.extension.project.commands.stage.generators.ApexInstallScriptGenerator;
import oracle.dbtools.extension.project.commands.stage.generators.DropDdlGenerator;
import oracle.dbtools.extension.project.commands.stage.objectclasses.DbDiffObject;
import oracle.dbtools.extension.project.commands.stage.services.StageChangelogService;
import oracle.dbtools.extension.project.commands.stage.transforms.ObjectTypes;
import oracle.dbtools.extension.project.core.config.ProjectConfig;
import oracle.dbtools.extension.project.core.exceptions.ChangeLogRowExistsException;
import oracle.dbtools.extension.project.core.exceptions.ChangeLogServiceException;
import oracle.dbtools.extension.project.core.exceptions.ChangelogGenerationException;
import oracle.dbtools.extension.project.core.exceptions.CreateFileException;
import oracle.dbtools.extension.project.core.exceptions.ReleaseProcessException;
import oracle.dbtools.extension.project.core.exceptions.StageProcessException;
import oracle.dbtools.extension.project.core.messages.GeneralMessages;
import oracle.dbtools.extension.project.core.settings.ProjectSettings;
import oracle.dbtools.extension.project.core.utils.ApexTypes;
import oracle.dbtools.extension.project.core.utils.ConsoleColors;
import oracle.dbtools.extension.project.core.utils.ProjectUtils;
import oracle.dbtools.parser.plsql.ParsedSql;
import oracle.dbtools.raptor.liquibase.util.DbmsMetaUtils;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.commands.HiddenParameters;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.filefilter.DirectoryFileFilter;

public class StageUtils {

    /**
     * Key of the result map under which buildResultMap stores entries that produced a drop;
     * stageStartProcessing merges these lists across actions.
     */
    public static final String DROP_CHANGES = "drops";
    /**
     * Key of the result map holding entries that failed validation or threw while being staged;
     * each carries its message in errMessage.
     */
    public static final String ERROR_CHANGES = "errors";
    public static final String UNCOMMENT_DROP_COMMENT = "/*  Uncomment drop statement after ensuring it is performing the correct actions";
    protected static final String NEVER = "NEVER";
    /**
     * Accepted values of stage.change.changeStyle; getChangeStyle treats anything else, or a
     * missing setting, as SINGLE.
     */
    protected static final String SINGLE = "single";
    protected static final String MULTIPLE = "multiple";
    public static final String DBMS_METADATA_DIFF = "dbms_metadata_diff";
    public static final String TYPE_SPEC = "TYPE_SPEC";
    public static final String INCLUDE_FILE = "<include file=\"";
    static {
        // Sets the dbms_metadata_diff hidden parameter to "true" when the class is first loaded,
        // but only if it has no value yet, so an explicit setting survives; dbmsMetadataDiff reads
        // it to choose the diff route in stageProcessModify.
        if (!HiddenParameters.parameters.containsKey(DBMS_METADATA_DIFF)) {
            HiddenParameters.parameters.put(DBMS_METADATA_DIFF, "true");
        }
    }

    /**
     * Built once in the constructor and never replaced; it holds the paths, script runner context,
     * changelog service and exclusion service that all staging methods share.
     */
    @Getter
    private final StageContext stageContext;

    /**
     * getBranch runs first, so a missing branch name fails with StageProcessException before any
     * file is read; the install script check runs only when install.sql already exists, so a
     * project with no install.sql passes straight through.
     */
    public StageUtils(Path root, ScriptRunnerContext ctx) throws IOException, StageProcessException, InterruptedException, CreateFileException {
        StagePaths stagePaths = StagePaths.builder(root, getBranch()).build();

        // verify install.sql file is in correct format
        Path installCandidate = stagePaths.getInstallSql();
        if (installCandidate.toFile().exists()) {
            String script = FileUtils.readFileToString(installCandidate.toFile(), StandardCharsets.UTF_8);
            // The expected install script layout depends on the stage.generatedFormat setting,
            // which is also passed to the error message so the user sees which format was
            // expected.
            if (!StageHelpers.isCorrectInstallFile(script, ProjectSettings.getSettingAsString("stage.generatedFormat"))) {
                // generate a helpful file format error message here
                throw new CreateFileException(StageMessages.format("INVALID_INSTALL_FILE", ProjectSettings.getSettingAsString("stage.generatedFormat")));
            }
        }
        // The context is created only after the install file check passes, so a malformed
        // install.sql leaves no usable object.
        stageContext = StageContext.with(stagePaths, ctx);
    }

    protected ScriptRunnerContext getCtx() {
        return stageContext.getScriptRunnerContext();
    }

    protected StagePaths getPaths() {
        return stageContext.getStagePaths();
    }

    public StageChangelogService getLogService() {
        return stageContext.getStageChangelogService();
    }
    
    /**
     * Returns true when either hidden parameter holds "true" in any letter case; with the static
     * default this holds unless dbms_metadata_diff has been set to another value and
     * dbms_metadata_alters is not "true".
     */
    private boolean dbmsMetadataDiff() {
    	return 
    		   "true".equalsIgnoreCase((String) HiddenParameters.parameters.get(DBMS_METADATA_DIFF)) ||
    		   "true".equalsIgnoreCase((String) HiddenParameters.parameters.get("dbms_metadata_alters"))  ;
    }
    /**
     * Runs at most once per entry, because the doScheamSubs flag is cleared at the end and a
     * second call does nothing. The text worked on is rawOutput when it is non-empty, otherwise
     * the branch file content, and the result always goes back into rawOutput. So an entry with an
     * empty raw output ends up with the branch content as its output.
     */
    private void processSubstituteSchema(DbDiffObject entry) {

        if (entry.getDoScheamSubs()) {

            String branchFileContent = (entry.getRawOutput() != null && !entry.getRawOutput().isEmpty())
                    ? entry.getRawOutput()
                    : entry.getBranchFileContent();

            // Replace schema names if substitution is enabled and not an APEX object
            if (ProjectSettings.getSettingAsBoolean(
                            "stage.substituteSchemas")
                    && !ApexTypes.contains(entry.getObjectType().toUpperCase())
                    && !entry.getObjectType().equalsIgnoreCase("ORDS_SCHEMA")) {

                // Schema substitution is skipped for APEX object types and ORDS_SCHEMA, which keep
                // the schema names they were exported with.
                branchFileContent = ProjectUtils.getSubstitutedSchema(branchFileContent);
            }

            // Store the processed content back
            entry.setRawOutput(branchFileContent);

            // Trim snapshots if they exist
            if (entry.getRawOutput() != null && entry.getRawOutput().contains("-- sqlcl_snapshot ")) {
                // Removes each snapshot marker and its JSON block so the hash metadata does not
                // reach the changelog body.
                trimSnapshot(entry);
            }

            entry.setDoScheamSubs(false);
        }
    }
    
    
    
    /**
     * A null or empty branch name is an error, because StagePaths is built under a directory
     * derived from the branch.
     */
    public String getBranch() throws IOException, StageProcessException, InterruptedException {
        String branch = StageHelpers.getGitBranch();
        if (branch != null && !branch.isEmpty()) {
            return branch;
        } else {
            throw new StageProcessException(StageMessages.get("NULL_BRANCH_NAME"));
        }
    }
    /**
     * Under release isolation soft objects are made relative to the code root and everything else
     * to the change root; the result becomes logicalFilePath in the changeset header, so moving
     * either root changes the logical path Liquibase records. For example, a destination of
     * <changeRoot>/hr/tables/emp.sql gives "hr/tables/emp.sql".
     */
    private String computeLogicalPath(boolean isSoftObject, Path dest) {
        if (StageHelpers.isReleaseIsolation() && isSoftObject) {
            return getPaths().getCodeRoot().relativize(dest).toString();
        } else {
            return getPaths().getChangeRoot().relativize(dest).toString();
        }
    }
    /**
     * Each subdirectory of the database source root is treated as a schema; File.list returns null
     * when that root is missing, and getOrdsFiles turns null into an empty list so the method
     * returns early.
     */
    private void processOrds() throws IOException, ChangeLogServiceException, CreateFileException {
        ArrayList<Path> ordsFileList = this.getOrdsFiles(getPaths().getDbSrcRoot().toFile().list(DirectoryFileFilter.INSTANCE));
        if (ordsFileList.isEmpty()) {
            return;
        }

        for (Path sourcePath : ordsFileList) {
            processOrdsFile(sourcePath);
        }

    }
    /**
     * Builds a changelog for a removed APEX application: header, snapshot line, a blank line and
     * the commented-out drop. It is saved at the release APEX path derived from the file's old
     * path, and an installer XML is saved beside it. The snapshot for a DELETE records "null" as
     * the new hash, so the wrapped drop text does not affect its content.
     */
    private void processApexDrop(DbDiffObject entry) throws CreateFileException, ChangeLogServiceException, ChangelogGenerationException {

        // Handle APEX application deletion
        try {

            String changelog =
                    this.genChangeLogHeader(entry)
                    	+ generateSqlSnapshot(entry,wrapDropSql(DropDdlGenerator.getAPEXDrop(entry)))
                    	+ "\n\n" 
                    	+ wrapDropSql(DropDdlGenerator.getAPEXDrop(entry));

            // The old path is used because on delete the file no longer exists in the branch.
            Path releasePath = constructReleasePath(Path.of(entry.getDiffEntry().getOldPath()));
            getLogService().saveChangeLog(releasePath, changelog, null);

            // The application id is the parent directory name with every "f" removed, e.g. "f100"
            // gives "100".
            String appId = releasePath.getParent().getFileName().toString().replace("f", "");

            String installer = ApexInstallScriptGenerator.genApexController(
                    appId,
                    releasePath.toString(),
                    StageHelpers.getConnection()
            );

            // The installer goes beside the SQL file with the same base name and an .xml
            // extension, e.g. f100.sql gives f100.xml.
            getLogService().saveChangeLog(
                    Paths.get(FilenameUtils.removeExtension(releasePath.toString()) + ".xml"),
                    installer,
                    null
            );

        } catch (IOException | NoSuchAlgorithmException e) {
            // IO and digest failures become CreateFileException carrying only the message; SQL and
            // changelog failures are wrapped whole so their cause is kept.
            throw new CreateFileException(e.getMessage());
        } catch (SQLException | ChangelogGenerationException | ChangeLogRowExistsException e) {
            throw new ChangelogGenerationException(e);
        }
    }
    /**
     * Uses the source tree as the master list: every app file found there is compared with its
     * release copy, and StageHelpers.getConnection supplies the connection handed to the installer
     * generator for each file.
     */
    private void processApex() throws IOException, ChangeLogServiceException, CreateFileException, ChangelogGenerationException, SQLException, NoSuchAlgorithmException {

        StagePaths paths = getPaths();

        // Get APEX file candidates from src
        ArrayList<Path> apexFileList = this.getApexFiles(paths.getDbSrcRoot().toFile().list(DirectoryFileFilter.INSTANCE));
        if (apexFileList.isEmpty()) {
            return; // no candidates, nothing to do
        }

        // Using src as master, iterate through APEX files
        for (Path sourcePath : apexFileList) {
            this.processApexFile(sourcePath, StageHelpers.getConnection());
        }

    }
    /**
     * Reads the schema name from the snapshot JSON by taking the text between the first "{" and
     * the first "}" after the marker and splitting on commas and colons, e.g.
     * {"schemaName":"HR","type":"x"} gives schema HR. The file needs a "-- sqlcl_snapshot" marker;
     * when no schemaName key is present the schema stays empty. The changelog is written as
     * header, then the snapshot text, then the DDL that preceded the marker.
     */
    protected void processOrdsFile(Path sourcePath) throws IOException, ChangeLogServiceException, CreateFileException {

        String schema = "";

        // get the schema name from sqlcl_snapshot
        String file = FileUtils.readFileToString(sourcePath.toFile(), StandardCharsets.UTF_8);
        // sqlHash holds everything from the marker to the end of the file and is placed right
        // after the header in the output.
        String sqlHash = file.substring(file.indexOf("-- sqlcl_snapshot"));
        String hash = sqlHash.substring(sqlHash.indexOf("{") + 1, sqlHash.indexOf("}"));
        String[] vals = hash.split(",");

        for (String val : vals) {
            String name = val.split(":")[0];
            if (name.replace("\"", "").equalsIgnoreCase("schemaName")) {
                schema = val.split(":")[1].replace("\"", "");
            }
        }

        // Construct the release path
        Path releasePath = constructOrdsReleasePath(sourcePath, schema.toLowerCase());

        // Check if the file should be processed
        if (shouldProcessOrdsFile(sourcePath, releasePath, schema)) {

            // strip off the sql hash
            file = file.substring(0, file.indexOf("-- sqlcl_snapshot"));

            // Manually wrap the contents in the required changeset
            file = genOrdsChangeLogHeader(schema) +
                    sqlHash +
                     file;

            // A row that already exists in the changelog is reported as a changelog service
            // failure.
            try {
                getLogService().saveChangeLog(releasePath, file, null);
            } catch (ChangeLogRowExistsException e) {
                throw new ChangeLogServiceException(e);
            }

        }

    }
    /**
     * The schema is the directory three levels above the file, matching the layout
     * <src>/<schema>/apex_apps/<app>/<app>.sql. The export is copied to the release tree
     * unchanged, with no changeset header, and a controller script generated from the application
     * id is saved as a sibling .xml changelog.
     */
    protected void processApexFile(Path sourcePath, Connection conn) throws ChangeLogServiceException, CreateFileException, SQLException, NoSuchAlgorithmException, IOException {

        String schema = sourcePath.getParent().getParent().getParent().getFileName().toString();

        // Construct the release path
        Path releasePath = constructReleasePath(sourcePath);

        // Check if the file should be processed
        if (shouldProcessFile(sourcePath, releasePath, schema)) {
            // Copy the file to the release path
            FileUtils.copyFile(sourcePath.toFile(), releasePath.toFile());

            // Generate the APEX install script
            String appId = releasePath.getParent().getFileName().toString().replace("f", "");
            String installer = ApexInstallScriptGenerator.genApexController(
                    appId,
                    releasePath.toString(),
                    conn
            );

            // Save the installer script
            try {
                getLogService().saveChangeLog(
                        Paths.get(FilenameUtils.removeExtension(releasePath.toString()) + ".xml"),
                        installer,
                        null
                );
            } catch (ChangeLogRowExistsException e) {
                throw new ChangeLogServiceException(e);
            }
        }
    }
    protected Path constructOrdsReleasePath(Path sourcePath, String schema) {
        StagePaths paths = stageContext.getStagePaths();
        return Paths.get(paths.getReleaseRoot().toString(), "ords", schema, sourcePath.getFileName().toString());
    }
    protected Path constructReleasePath(Path sourcePath) {
        StagePaths paths = stageContext.getStagePaths();
        return Paths.get(paths.getReleaseRoot().toString(), "apex", sourcePath.getParent().getFileName().toString(), sourcePath.getFileName().toString());
    }
    /**
     * Three cases: a source with no release copy is processed unless the exclusion service
     * excludes the APEX app id for that schema; a source with a release copy is processed only if
     * the contents differ; a missing source is never processed. Exclusion is consulted only on
     * first staging, not when an existing release copy changes.
     */
    protected boolean shouldProcessFile(Path sourcePath, Path releasePath, String schema) throws IOException {
        StagePaths paths = stageContext.getStagePaths();
        if (sourcePath.toFile().exists() && !releasePath.toFile().exists()) {
            String appId = releasePath.getParent().getFileName().toString().replace("f", "");
            if (stageContext.getStageExclusionService().excludeObject("APEX", appId, schema)) {
                GeneralMessages.excludeFileMsg(paths.getRoot().relativize(Paths.get(sourcePath.toString())).toString());
                return false;
            }
            return true;
        } else if (sourcePath.toFile().exists() && releasePath.toFile().exists()) {
            return StageHelpers.filesAreDifferent(sourcePath, releasePath);
        }
        return false;
    }
    /**
     * Same decision as shouldProcessFile, except that exclusion is checked by object type ORDS and
     * schema alone, with no object name.
     */
    protected boolean shouldProcessOrdsFile(Path sourcePath, Path releasePath, String schema) throws IOException {
        StagePaths paths = stageContext.getStagePaths();
        if (sourcePath.toFile().exists() && !releasePath.toFile().exists()) {

            if (stageContext.getStageExclusionService().excludeObject("ORDS", null, schema)) {
                GeneralMessages.excludeFileMsg(paths.getRoot().relativize(Paths.get(sourcePath.toString())).toString());
                return false;
            }
            return true;
        } else if (sourcePath.toFile().exists() && releasePath.toFile().exists()) {
            return StageHelpers.filesAreDifferent(sourcePath, releasePath);
        }
        return false;
    }
    /**
     * Walks <dbSrc>/<schema>/apex_apps/<app>/<app>.sql for every schema directory; app directories
     * without a file of the same name are skipped, and a null listing yields an empty list.
     */
    private ArrayList<Path> getApexFiles(String[] schemaDirs) {

        ArrayList<Path> apexFiles = new ArrayList<>();

        if (schemaDirs != null) {

            for (String schemaDir : schemaDirs) {

                // skip artifacts apex_apps dir
                if (!schemaDir.equals("apex_apps")) {

                    Path apexSchemaRoot = Paths.get(getPaths().getDbSrcRoot().toString(), schemaDir, "apex_apps");

                    if (apexSchemaRoot.toFile().exists()) {

                        String[] appDirs = apexSchemaRoot.toFile().list(DirectoryFileFilter.INSTANCE);

                        if (appDirs != null) {

                            // for each app dir, load the app file
                            for (String appDir : appDirs) {

                                // the apex file has the same name as the parent dir
                                Path apexFile = Paths.get(apexSchemaRoot.toString(), appDir, appDir + ".sql");

                                if (apexFile.toFile().exists()) {
                                    // add to list
                                    apexFiles.add(apexFile);
                                }

                            }
                        }
                    }
                }
            }
        }

        return apexFiles;
    }
    /**
     * Collects at most one ords/ords.sql per schema directory; schemas without that file
     * contribute nothing.
     */
    private ArrayList<Path> getOrdsFiles(String[] schemaDirs) {

        StagePaths paths = stageContext.getStagePaths();

        ArrayList<Path> ordsFiles = new ArrayList<>();

        if (schemaDirs != null) {

            for (String schemaDir : schemaDirs) {

                Path ordsShemaRoot = Paths.get(paths.getDbSrcRoot().toString(), schemaDir, "ords");

                if (ordsShemaRoot.toFile().exists()) {

                    // the ords file has the same name as the parent dir
                    Path ordsFile = Paths.get(ordsShemaRoot.toString(), "ords.sql");
                    if (ordsFile.toFile().exists()) {

                        // add to list
                        ordsFiles.add(ordsFile);
                    }
                }
            }

        }

        return ordsFiles;
    }
    /**
     * Any non-null list makes the release partial, even an empty one; only when both are null are
     * all next changes promoted to the given version.
     */
    public void release(String version, List<String> include, List<String> exclude) throws CreateFileException, ReleaseProcessException, ChangeLogServiceException {

        boolean isPartialRelease = (include != null || exclude != null);

        if (isPartialRelease) {
            this.getLogService().partialNextToRelease(version,include,exclude);
        } else {
            this.getLogService().promoteNextToRelease(version);
        }
    }
    /**
     * Removes a PACKAGE_BODY or TYPE_BODY delete when the same list holds a delete of the matching
     * spec with the same name, since the driver resolves both to the spec drop. It iterates over a
     * copy so that removing from entries does not disturb the loop. Names are compared
     * case-sensitively.
     */
    private void handleMultipleDropItems(LinkedList<DbDiffObject> entries) {
        LinkedList<DbDiffObject> copy = new LinkedList<>(entries);
        for (DbDiffObject entry : copy) {

            // remove body if spec exists as both will resolve in driver to just the spec drop
            if ("PACKAGE_BODY".equals(entry.getObjectType())) {
                if ("DELETE".equals(entry.getAction())) {
                    for (DbDiffObject other : copy) {
                        if ("PACKAGE_SPEC".equals(other.getObjectType())) {
                            if ("DELETE".equals(other.getAction())) {
                                if (other.getObjectName().equals(entry.getObjectName())) {
                                    entries.remove(entry);
                                    break;
                                }
                            }
                        }
                    }
                }
            } else if ("TYPE_BODY".equals(entry.getObjectType())) {
                if ("DELETE".equals(entry.getAction())) {
                    for (DbDiffObject other : copy) {
                        if (TYPE_SPEC.equals(other.getObjectType())) {
                            if ("DELETE".equals(other.getAction())) {
                                if (other.getObjectName().equals(entry.getObjectName())) {
                                    entries.remove(entry);
                                    break;
                                }
                            }
                        }
                    }
                }

            }
        }
    }
    /**
     * Deletes of soft objects go to the branch root even under release isolation, so their drops
     * are staged with other changes rather than in the code tree.
     */
    public Path getDestPath(boolean isSoftObject, String entryAction) {
        if (StageHelpers.isReleaseIsolation() && isSoftObject && !"DELETE".equals(entryAction)) {
            return getPaths().getCodeRoot();
        } else {
            return getPaths().getBranchRoot();
        }
    }
    /**
     * Works on a copy of entries; entries failing the schema and type check are removed from the
     * caller's list and reported as errors. An exception in any later step records the stack trace
     * and adds the entry to errors without stopping the loop. Entries marked as deleting are
     * collected as drops even when they also failed. The result map always contains both the drops
     * and errors keys.
     */
    private Map<String, LinkedList<DbDiffObject>> stageGenerateChangelogs(LinkedList<DbDiffObject> entries, String action) throws ChangeLogServiceException, CreateFileException, ChangelogGenerationException {

        LinkedList<DbDiffObject> errors = new LinkedList<>();
        LinkedList<DbDiffObject> drops = new LinkedList<>();
        LinkedList<DbDiffObject> workList = new LinkedList<>(entries);

        // Loaded once per call; keys have the form schema:plural type:name in lower case, matching
        // buildRdbmsKey.
        Map<String, List<String>> rdbmsManagedObjects = RdbmsSchemaDiffManager.loadURIs(
                RdbmsSchemaDiffManager.getSourceVersion(),
                RdbmsSchemaDiffManager.getTargetVersion()
        );

        for (DbDiffObject entry : workList) {

            // APEX entries and excluded objects are not staged here
            if (shouldSkipApex(entry, action) || isExcludedEntry(entry)) {
                continue;
            }

            if (!isValidSchemaAndType(entry.getSchema(), entry.getObjectType())) {
                entry.setErrMessage("failed isValidSchemaAndType check");
                errors.add(entry);
                entries.remove(entry);
                continue;
            }

            // Paths must be set before processing, because the changeset header and saveChangeLog
            // read destPath and logicalPath.
            configureLogicalAndDestinationPaths(entry);

            String rdbmsKey = buildRdbmsKey(entry);
            boolean isRdbms = rdbmsManagedObjects.containsKey(rdbmsKey);

            try {

                processEntry(entry, action, isRdbms, rdbmsManagedObjects, rdbmsKey, errors);

                // skipAlter is set when a modify produced nothing to apply, so no changelog is
                // written for such an entry.
                if (!entry.getSkipAlter()) {

                    // Substitution runs before changelog generation, so the snapshot hash and the
                    // written statements both come from the substituted text.
                    processSubstituteSchema(entry);
                    stageGenerateChange(entry);
                    getLogService().saveChangeLog(entry.getDestPath(), entry.getCleanedOutput(), action);
                }
            } catch (Exception e) {
                entry.setErrMessage(Throwables.getStackTraceAsString(e));
                errors.add(entry);
            }

            if (entry.hasDelete()) {
                drops.add(entry);
            }
        }

        return buildResultMap(drops, errors);
    }

    /**
     * Returns true for APEX and APEX_APPLICATIONS under every action, so those entries never reach
     * the normal pipeline; only a DELETE produces output here, while additions and changes are
     * picked up later by processApex scanning the source tree.
     */
    private boolean shouldSkipApex(DbDiffObject entry, String action)
            throws ChangeLogServiceException, CreateFileException, ChangelogGenerationException {

        String type = entry.getObjectType();

        if ("APEX".equalsIgnoreCase(type) || "APEX_APPLICATIONS".equalsIgnoreCase(type)) {
            if ("DELETE".equals(action)) {
                processApexDrop(entry);
            }
            return true;
        }

        return false;
    }

    /**
     * The destination path is set only later by configureLogicalAndDestinationPaths, so when it is
     * still null the source file path is passed for path-based exclusion.
     */
    private boolean isExcludedEntry(DbDiffObject entry) {
        return stageContext.getStageExclusionService().shouldExclude(
                entry.getObjectName(),
                entry.getObjectType(),
                entry.getSchema(),
                entry.getDestPath() != null ? entry.getDestPath() : StageHelpers.getSrcFilePath(entry),
                getPaths()
        );
    }

    private void configureLogicalAndDestinationPaths(DbDiffObject entry) {

        // The base directory depends on isSoftObject and the action, while the logical path below
        // is decided from the SoftObjects type list.
        Path objPath = getDestPath(entry.isSoftObject(), entry.getAction());

        entry.setDestPath(
                StageHelpers.getDestPath(
                        objPath.toString(),
                        entry.getSchema(),
                        entry.getObjectType(),
                        entry.getDestFileName()
                )
        );

        entry.setLogicalPath(
                computeLogicalPath(StageHelpers.SoftObjects.contains(entry.getObjectType()),
                        entry.getDestPath()
                )
        );
    }

    /**
     * Objects managed by RdbmsSchemaDiffManager get their script from it and skip the action
     * handling entirely. SQL_DOMAIN modifies are routed to an error path, and postModifyCleanups
     * runs after either modify route. An action other than ADD, MODIFY or DELETE leaves the entry
     * untouched.
     */
    private void processEntry(DbDiffObject entry,String action,boolean isRdbms,Map<String, List<String>> rdbmsManagedObjects,String rdbmsKey,LinkedList<DbDiffObject> errors) throws Exception {

        if (isRdbms) {
            RdbmsSchemaDiffManager.writeScript(entry, rdbmsManagedObjects.get(rdbmsKey));
            return;
        }

        if ("ADD".equals(action)) {
            stageProcessAdd(entry);

        } else if ("MODIFY".equals(action)) {

            if (entry.getObjectType().equalsIgnoreCase("SQL_DOMAIN"))
                stageProcessModifyhSqlDomain(entry,errors);
            else
                stageProcessModify(entry);
            postModifyCleanups(entry);

        } else if ("DELETE".equals(action)) {
            stageProcessDelete(entry);
        }
    }

    /**
     * For object grants, removes the first occurrence of "with revoke option", joining the two
     * remaining parts with a space and trimming the ends; the match is case-sensitive.
     */
    private void postModifyCleanups(DbDiffObject entry) {

        String with_revoke_option = "with revoke option";
        String rawOutput = entry.getRawOutput();
        
        if ("OBJECT_GRANT".equalsIgnoreCase(entry.getObjectType()) &&
                rawOutput != null &&
                rawOutput.contains(with_revoke_option)) {
            
            entry.setRawOutput((rawOutput.substring(0, rawOutput.indexOf(with_revoke_option)) + " " +
                    rawOutput.substring(rawOutput.indexOf(with_revoke_option) + with_revoke_option.length())).trim());
            
        }
        
        // (?s) lets .* cross line breaks, so this finds the notice produced when Git reported a
        // change but the metadata diff found none; such entries are then not saved.
        if (entry.getRawOutput() != null && entry.getRawOutput().matches("(?s).*Git has reported a difference in file.*but dbms_metadata has produced no changes.*")) {
            entry.setSkipAlter(true);
        }
    }

    /**
     * Builds the lookup key into the RDBMS-managed map from the schema, the plural of the type and
     * the name, all lower-cased.
     */
    private String buildRdbmsKey(DbDiffObject entry) {
        return entry.getSchema().toLowerCase() + ":"  +  ObjectTypes.plural(entry.getObjectType()).toLowerCase() +
                ":" + entry.getObjectName().toLowerCase();
    }

    private Map<String, LinkedList<DbDiffObject>> buildResultMap(LinkedList<DbDiffObject> drops, LinkedList<DbDiffObject> errors) {

        Map<String, LinkedList<DbDiffObject>> resMap = new HashMap<>();
        resMap.put(DROP_CHANGES, drops);
        resMap.put(ERROR_CHANGES, errors);

        return resMap;
    }
    /**
     * Domains are not diffed; instead the output becomes a block comment holding the message and
     * the old DDL, followed by the new DDL uncommented. trimSnapshot runs before the new DDL is
     * appended, so only the old DDL's snapshot is removed at this point. The entry is added to
     * errors and a red console error names its file.
     */
    private void stageProcessModifyhSqlDomain(DbDiffObject entry, LinkedList<DbDiffObject> errors) {
        String msg = "dbms_metadata_diff does not currently support domains, see Bug 37979876 add customer id to existing bug to escalate.\n";
        String old_ddl =  entry.getMasterFileContent();
        String new_ddl =  entry.getBranchFileContent();
        String output = "/*" + msg + "\nold ddl:\n" + old_ddl + "*/";
        entry.setRawOutput(output);
        trimSnapshot(entry);
        output = entry.getRawOutput() + "\nnew ddl: \n" + new_ddl;
        entry.setRawOutput(output);
        entry.setErrMessage(msg);
        errors.add(entry);
        GeneralMessages.errorMessage(ConsoleColors.RED, StageMessages.format("CAN_NOT_DIFF_DOMAIN", entry.getDestFileName()));
    }
    /**
     * Results of all actions are merged by key into one map, so drops and errors from ADD, MODIFY
     * and DELETE end up in shared lists; actions are handled in the iteration order of diffs. APEX
     * and ORDS staging run after all actions, and the final sort is requested from the changelog
     * service last.
     */
    public Map<String, LinkedList<DbDiffObject>> stageStartProcessing(Map<String, LinkedList<DbDiffObject>> diffs, boolean no_resort) throws Exception {

        // If no_resort is true, disable resorting in the changelog service
        getLogService().setNoReSort(no_resort);

        Map<String, LinkedList<DbDiffObject>> resMap = new HashMap<>();

        for (Map.Entry<String, LinkedList<DbDiffObject>> action : diffs.entrySet()) {

            // Retrieve the entries for the current action
            LinkedList<DbDiffObject> entries = action.getValue();

            // Validate SQL hash for modify or add logs
            if (action.getKey().equalsIgnoreCase("MODIFY") || action.getKey().equalsIgnoreCase("ADD")) {
                // Hash validation can remove entries and throws on unrecoverable hashes, aborting
                // before any changelog for that action is generated.
                this.stageValidateSqlHash(entries);
            }

            if (action.getKey().equalsIgnoreCase("DELETE")) {
                // remove package body if package spec is present as both will resolve
                // in the driver to just the spec drop
                this.handleMultipleDropItems(entries);
            }

            // stage generate changelogs
            Map<String, LinkedList<DbDiffObject>> actionResults = stageGenerateChangelogs(entries, action.getKey());

            // Merge results into the resMap
            for (Map.Entry<String, LinkedList<DbDiffObject>> result : actionResults.entrySet()) {
                // computeIfAbsent creates each result list on first use, so the lists from
                // successive actions are appended in order.
                resMap.computeIfAbsent(result.getKey(), k -> new LinkedList<>()).addAll(result.getValue());
            }
        }

        // Special case for APEX file creation
        this.processApex();

        // Special case for ORDS file creation
        this.processOrds();

    // Resort all changelogs at the end of processing
    getLogService().sortChangeLogs();

        return resMap;
    }
    /**
     * An addition uses the source file content, which stageValidateSqlHash sets for new or renamed
     * files.
     */
    private void stageProcessAdd(DbDiffObject entry) {
        entry.setRawOutput(entry.getSourceFileContent());
    }
    /**
     * Cleaned output is set here so a drop has text even on its own, though stageGenerateChange
     * later rebuilds cleaned output for entries that are saved.
     */
    private void stageProcessDelete(DbDiffObject entry) throws StageProcessException {


        // This is the real work
        entry.setRawOutput(DropDdlGenerator.getDrop(entry));

        // set cleaned output
        entry.setCleanedOutput(entry.getRawOutput());

        // mark entry as containing a drop
        entry.hasDelete(true);
    }
    /**
     * Parses the statement and asks the parser whether it contains the DROP keyword in quoted
     * form, rather than searching the raw text.
     */
    private boolean containsDelete(String stmt) {
        ParsedSql parsedSql = new ParsedSql(stmt);
        return parsedSql.contains("'" + "DROP" + "'");
    }
    /**
     * Removes every snapshot marker together with the brace-balanced JSON block after it, leaving
     * the SQL before each marker followed by a blank line. For "create table t(a int);\n--
     * sqlcl_snapshot {\"a\":{\"b\":1}}\n" the braces count 1, 2, 1, 0, the index moves past the
     * last brace, and the final trim leaves "create table t(a int);".
     */
    private void trimSnapshot(DbDiffObject entry) {
        String raw = entry.getRawOutput();
        if (raw != null && raw.contains("-- sqlcl_snapshot ")) {
            StringBuilder cleaned = new StringBuilder();
            int index = 0;

            while (true) {
                int snapshotStart = raw.indexOf("-- sqlcl_snapshot ", index);

                // If no more snapshots, append the rest of the raw string and exit the loop
                if (snapshotStart == -1) {
                    // Whatever follows the last snapshot block is kept unchanged, which for the
                    // trace above is a single newline removed by the final trim.
                    cleaned.append(raw.substring(index));
                    break;
                }

                // Append the SQL block before the snapshot and add a newline for readability
                cleaned.append(raw.substring(index, snapshotStart).trim()).append("\n\n");

                // Find the JSON block
                int jsonStart = raw.indexOf("{", snapshotStart);
                // With no "{" after the marker only the marker text is skipped, and the rest of
                // the text is kept as SQL.
                if (jsonStart == -1) {
                    // No JSON block found, treat as plain SQL and continue
                    index = snapshotStart + "-- sqlcl_snapshot ".length();
                    continue;
                }

                // Count braces to determine the end of the JSON block
                int braceCount = 0;
                int i;
                boolean started = false;
                // If the braces never balance, i reaches the end of the text, so everything after
                // the marker is dropped.
                for (i = jsonStart; i < raw.length(); i++) {
                    char c = raw.charAt(i);
                    if (c == '{') {
                        braceCount++;
                        started = true;
                    } else if (c == '}') {
                        braceCount--;
                        if (started && braceCount == 0) {
                            i++; // Include the closing brace
                            break;
                        }
                    }
                }
                // Move the index to the end of the JSON block
                index = i;
            }
            // Update the raw output and clean up extra whitespace
            entry.setRawOutput(cleaned.toString().trim());
        }
    }
    /**
     * Returns the setting as written when it matches single or multiple in any case, and "single"
     * otherwise.
     */
    private String getChangeStyle() {
        String style = ProjectSettings.getSettingAsString("stage.change.changeStyle");
        if (style == null) {
            style = StageUtils.SINGLE;
        }
        // Check if the value is valid
        if (!style.equalsIgnoreCase(StageUtils.SINGLE)
                && !style.equalsIgnoreCase(StageUtils.MULTIPLE)) {
            style = StageUtils.SINGLE; // Default to SINGLE if invalid
        }
        return style;
    }
    /**
     * Soft objects other than triggers are kept as one statement; everything else is split into
     * statements. A statement is wrapped as a commented drop when the action is DELETE or when a
     * non-soft object's statement contains DROP. In SQL stage mode no headers are written. In
     * single style one header and snapshot precede the first statement, and in multiple style they
     * precede every statement. Each snapshot hash covers only the formatted statement it precedes,
     * and every statement is followed by a blank line.
     */
    private void stageGenerateChange(DbDiffObject entry) throws StageProcessException {

        try {

            StringBuilder changelog = new StringBuilder();
            // Snapshot blocks must be gone before splitting, otherwise their JSON would be treated
            // as statement text.
            trimSnapshot(entry);
            String style = this.getChangeStyle();

            List<String> stmts = new ArrayList<>();

            // object can be a soft object and the output can be raw master/branch with no need to un/nest it
            if (entry.isSoftObject() &&
                    !entry.getObjectType().equalsIgnoreCase("trigger") &&
                        entry.getRawOutput() != null) {
                stmts.add(entry.getRawOutput());
            } else if (entry.getRawOutput() != null) {
                // statement splitter
                stmts = SqlRecognizer.getStatements(entry.getRawOutput());
            }

            // set once a possible column rename warning has been written
            boolean commentedWarning = false;

            // top is cleared after the first header, which in single style stops further headers.
            boolean top = true;
            for (String stmt : stmts) {

                String change = "";

                // cleanup
                if ((!entry.isSoftObject() && containsDelete(stmt)) || entry.getAction().equalsIgnoreCase("DELETE")) {

                    // mark object as having a drop to handle drop list changesets
                    entry.hasDelete(true);


                    // comment out the drop statement
                    change = wrapDropSql(stmt.trim(), entry);
                } else {
                    change = stmt.trim();
                }

                change = StageHelpers.applyFormatting(change);

                //
                // Build Changelog
                //

                // statement style
                if (StageHelpers.isSqlStage()) {

                    // no headers
                    commentedWarning = isCommentedWarning(entry, commentedWarning, changelog, change);

                } else if ((style.equalsIgnoreCase(StageUtils.SINGLE) && top) || style.equalsIgnoreCase(StageUtils.MULTIPLE)) {

                    // header only once for single style, before every statement for multiple
                    top = false;

                    // changeset header
                    changelog.append(this.genChangeLogHeader(entry));

                    // sql hash
                    changelog.append(this.generateSqlSnapshot(entry, change));
                    changelog.append("\n");
                    commentedWarning = isCommentedWarning(entry, commentedWarning, changelog, change);

                } else {
                    commentedWarning = isCommentedWarning(entry, commentedWarning, changelog, change);
                }

            }

            // Replaces any earlier cleaned output, including the one set by stageProcessDelete; a
            // null raw output yields an empty string.
            entry.setCleanedOutput(changelog.toString());

        } catch (Exception e) {
            // The failing object's type and name are written to the console before the exception
            // is rethrown, so the caller's stack trace in errors is paired with a readable
            // message.
            ProjectConfig.getCurrentContext()
                    .writeln(StageMessages.format("STAGE_PROCESS_ERROR", entry.getObjectType(), entry.getObjectName(), e.getMessage()));
            throw new StageProcessException(e.getMessage(), e);
        }
    }
    /**
     * Runs the rename check only until it fires once, then appends the change followed by a blank
     * line. Because the check reads the entry's whole raw output, which is the same for every
     * statement, the warning either appears before the first statement or not at all.
     */
    private boolean isCommentedWarning(DbDiffObject entry, boolean commentedWarning, StringBuilder changelog, String change) {
        if (!commentedWarning) {
            commentedWarning = potentialTableColumnRename(changelog, entry);
        }
        changelog.append(change).append("\n\n");
        return commentedWarning;
    }

    // If a type spec change differs from the stored output only by "authid current_user" and the type
    // has table or type dependents, the change is wrapped in an "execute immediate 'alter ...'" block.
    // Whitespace is collapsed before comparing so that formatting differences are ignored.
    private String generateTypeDiffAuthid(
            DbDiffObject entry,
            String change) {
        boolean hasTableOrTypeDependents = false;
        String query = "       SELECT OWNER          ,\n" +
                "NAME                       ,\n" +
                "TYPE                       ,\n" +
                "REFERENCED_OWNER           ,\n" +
                "REFERENCED_NAME            ,\n" +
                "REFERENCED_TYPE            ,\n" +
                "REFERENCED_LINK_NAME       ,\n" +
                "DEPENDENCY_TYPE            \n" +
                "from sys.all_dependencies\n" +
                "where referenced_name='" + entry.getObjectName().replace("'", "''") + "' AND type in ('TABLE', 'TYPE', 'TYPE_SPEC', 'TYPE_BODY')";

        // The query is translated for the current connection before it is run.
        query = new DictionaryViews(ProjectConfig.getCurrentContext().getCurrentConnection()).translate(query);

        try (Statement stm = ProjectConfig.getCurrentContext().getCurrentConnection().createStatement();
             ResultSet resultSet = stm.executeQuery(query);
        ) {

            if (resultSet.next()) {
                hasTableOrTypeDependents = true;
            }
        } catch (SQLException e) {
            // A failed query leaves hasTableOrTypeDependents false, so the change is returned
            // unchanged.
            GeneralMessages.errorMessage(ConsoleColors.RED, StageMessages.get("CAN_NOT_RUN_SQL_QUERY"));
        }

        if (entry.getObjectType().equalsIgnoreCase(TYPE_SPEC) && change.contains("authid current_user")
                && !entry.getRawOutput().contains("authid current_user") &&
                change.replaceAll("\\s*authid\\s+current_user\\s*", " ").replaceAll("\\s+", " ").trim().equalsIgnoreCase(entry.getRawOutput().
                        replaceAll("\\s*-- sqlcl.*", "")
                        .replaceAll("\\s+", " ").trim()) && hasTableOrTypeDependents) {


            // The leading "create or replace" is removed in any case, and quotes in the remaining
            // DDL are doubled so it can run inside the execute immediate string.
            String withoutCreateOrReplace = change.replaceFirst("(?i)create or replace\\s*", "");
            change = "begin\n" +
                    "    execute immediate\n" +
                    "     'alter " + withoutCreateOrReplace.replace("'", "''").trim() + "';\n" +
                    "exception\n" +
                    "when others then\n" +
                    "DBMS_OUTPUT.PUT_LINE('Error code: ' || SQLCODE);\n" +
                    "DBMS_OUTPUT.PUT_LINE('Error message: ' || SQLERRM);     end;\n" +
                    "/";

            // only matches the lower case object name
            change = change.replaceFirst(entry.getObjectName().toLowerCase(), entry.getObjectName().toLowerCase() + " replace");
            change = change.replaceFirst("/", "");
        }
        return change;
    }
    /**
     * Produces one line of the form "-- sqlcl_snapshot path:oldHash:newHash:kind". ADD gives
     * newPath:null:<sha1 of change>:create, MODIFY gives newPath:<master hash>:<sha1>:alter, and
     * DELETE gives oldPath:<master hash>:null:drop. Any other action yields just the marker with
     * no newline, and a hashing failure is rethrown unchecked.
     */
    private String generateSqlSnapshot(DbDiffObject entry, String change) {
        StringBuilder sb = new StringBuilder();
        sb.append("-- sqlcl_snapshot ");
        String sha1;
        try {
            sha1 = StageHelpers.getSha1fromString(change);
        } catch (StageProcessException e) {
            throw new RuntimeException(e);
        }
        if (Objects.equals(entry.getAction(), "ADD")) {
            sb.append(entry.getDiffEntry().getNewPath()).append(":").append("null").append(":").append(sha1).append(":").append("create").append("\n");
        } else if (Objects.equals(entry.getAction(), "MODIFY")) {
            sb.append(entry.getDiffEntry().getNewPath()).append(":").append(entry.getMasterHash()).append(":").append(sha1).append(":").append("alter").append("\n");
        } else if (Objects.equals(entry.getAction(), "DELETE")) {
            sb.append(entry.getDiffEntry().getOldPath()).append(":").append(entry.getMasterHash()).append(":").append("null").append(":").append("drop").append("\n");
        }
        return sb.toString();
    }
    private String wrapDropSql(String stmt) throws ChangeLogServiceException {
        return wrapDropSql(stmt, null);
    }
    private String wrapDropSql(String stmt, DbDiffObject entry) throws ChangeLogServiceException {

        // When generating a rdbms-diff project, don't wrap the drop
        if (ExportCommand.isRdbmsDiffProject()) {
            return stmt;
        }

        String message = "";
        // Handling release isolation
        if (StageHelpers.isReleaseIsolation() && entry != null && entry.isSoftObject()) {
            Path destPath = StageHelpers.getDestPath(getPaths().getCodeRoot().toString(), entry.getSchema(), entry.getObjectType(), entry.getDestFileName());

            String row = StageChangelogService.getChangeLogRow(getPaths().getCodeRoot(), destPath, null);
            if (getLogService().isRowInChangelog("CODE", row)) {
                message = StageMessages.format("REMOVE_CODE_CLOG_MESSAGE", row, getPaths().getRoot().relativize(getPaths().getCodeChangeLog()).toString()) + "\n";
            }
        }

        String sql = UNCOMMENT_DROP_COMMENT + "\n";
        sql = sql + stmt + "\n";
        sql = sql + message + "*/";

        return sql;
    }
    /**
     * Two-line Liquibase header: the changeset author is the entry's schema, the id is a fresh
     * GUID, and logicalFilePath is the entry's logical path, so each call yields a distinct
     * changeset id.
     */
    private String genChangeLogHeader(DbDiffObject entry) {
        return "-- liquibase formatted sql\n" +
                "-- changeset " + entry.getSchema() + ":" + StageHelpers.getGuid() +
                " stripComments:false " +
                " logicalFilePath:" + entry.getLogicalPath() + "\n";
    }
    /**
     * Same header shape as genChangeLogHeader, but with a fixed logical path of
     * ords/<schema>/ords.sql, matching the layout used by constructOrdsReleasePath.
     */
    private String genOrdsChangeLogHeader(String schema) {

        String logicalPath = "ords/" + schema.toLowerCase() + "/ords.sql";

        return "-- liquibase formatted sql\n" +
                "-- changeset " + schema + ":" + StageHelpers.getGuid() +
                " stripComments:false " +
                " logicalFilePath:" + logicalPath + "\n";
    }
    /**
     * Checks each entry's stored branch hash against a fresh hash of its branch content. A
     * non-soft entry passes only with a non-empty, matching hash; otherwise it is a hard failure
     * and is removed. Soft entries with a mismatched hash are repaired, and soft entries without a
     * hash are treated as new; in both cases the rebuilt file is written back to the source file.
     * Repaired or new entries whose hash then equals the master hash are removed as having nothing
     * to stage. Results are printed before the method throws on any hard failure.
     */
    private void stageValidateSqlHash(LinkedList<DbDiffObject> entries) throws NoSuchAlgorithmException, IOException, StageProcessException, SQLException {

        // entries whose hash was recalculated and written back to the source file
        List<DbDiffObject> fixed = new LinkedList<>();

        // entries with a hash problem that can't be repaired; these fail the process
        List<DbDiffObject> invalidHashHard = new LinkedList<>();

        // Iterate over a copy to avoid ConcurrentModificationException while allowing removal from entries
        LinkedList<DbDiffObject> newEntries = new LinkedList<>(entries);

        for (DbDiffObject entry : newEntries) {

            boolean isSoftObject = entry.isSoftObject();

            // we hash everything all the time
            String currentHash = StageHelpers.getSha1fromString(entry.getBranchFileContent());
            String branchHash = entry.getBranchHash();

            // For non-soft objects this holds only when the hash is non-empty and equal to the
            // current one; for soft objects it always holds, and the branches below choose between
            // repair and new-file handling.
            if ((branchHash != null && !branchHash.isEmpty() || isSoftObject)
                    && (branchHash == null || branchHash.equals(currentHash) || isSoftObject)) {

                if (branchHash != null && !branchHash.isEmpty()) {
                    if (!branchHash.equals(currentHash)) {
                        String source = entry.getBranchFileContent();
                        // The DDL is taken from before the snapshot marker, so this step needs the
                        // marker to be present in the branch content.
                        String ddl = source.substring(0, source.indexOf("-- sqlcl_snapshot")).trim();

                        ddl = StageHelpers.applyFormatting(ddl);
                        // The stored hash is that of the formatted DDL alone, not of the rebuilt
                        // file with its appended metadata.
                        String newHash = StageHelpers.getSha1fromString(ddl);
                        entry.setBranchFileContent(DbmsMetadata.appendSxmlAndHash(entry.getSchema(),entry.getObjectType(), entry.getObjectName(), ddl, null));
                        entry.setBranchHash(newHash);
                        FileUtils.writeStringToFile(StageHelpers.getSrcFilePath(entry).toFile(), entry.getBranchFileContent(), StandardCharsets.UTF_8);
                        fixed.add(entry);
                        // A repaired file identical to master needs no changeset, so the entry is
                        // removed from the caller's list.
                        if (entry.getBranchHash().equals(entry.getMasterHash())) {
                            // no work to do
                            entries.remove(entry); // Safe because removing from 'entries' (original list)
                        }
                    }
                    // A soft entry whose non-empty hash already matched also reaches here and is
                    // left as it is.
                    continue;
                }

                // new file or renamed file - calculate the hash and store it.
                String content = StageHelpers.applyFormatting(entry.getBranchFileContent());
                // For new or renamed files the whole branch content is formatted and given
                // appended metadata with no schema, and the hash is taken over that full result.
                entry.setSourceFileContent(DbmsMetadata.appendSxmlAndHash(null,entry.getObjectType(), entry.getObjectName(), content, null));
                entry.setBranchHash(StageHelpers.getSha1fromString(entry.getSourceFileContent()));
                FileUtils.writeStringToFile(StageHelpers.getSrcFilePath(entry).toFile(), entry.getSourceFileContent(), StandardCharsets.UTF_8);
                fixed.add(entry);
                if (entry.getBranchHash().equals(entry.getMasterHash())) {
                    // no work for us to do.
                    entries.remove(entry);// Safe because removing from 'entries' (original list)
                }
                continue;
            }

            // shared objects should always have a valid hash stored
            invalidHashHard.add(entry);
            entries.remove(entry); // Safe because removing from 'entries' (original list)
        }


        // display logic
        this.displayFixed(fixed);
        // Invalid entries are listed, and an export command is suggested for them, before the
        // exception is thrown.
        this.displayInvalid(invalidHashHard);
        this.suggestExportForInvalidHashes(invalidHashHard);

        // Throw an exception if there are invalid hash issues
        if (!invalidHashHard.isEmpty()) {
            throw new StageProcessException("Stage process failed: Unrecoverable hash issues present.");
        }
    }
    private void displayFixed(List<DbDiffObject> fixed) {
        if (!fixed.isEmpty()) {
            GeneralMessages.warnMessage("The following files were updated:");
            for (DbDiffObject diff : fixed) {
                // log file changes
                GeneralMessages.generalMessage(ConsoleColors.YELLOW, StageMessages.format("UPDATED_HASH", diff.getDestFileName()));
            }
            GeneralMessages.generalMessage("\n");
        }
    }
    private void displayInvalid(List<DbDiffObject> invalidHashHard) {
        if (!invalidHashHard.isEmpty()) {
            GeneralMessages.errorMessage(StageMessages.format("PROCESSING_FAILED"));
            for (DbDiffObject diff : invalidHashHard) {
                // log file changes
                GeneralMessages.generalMessage(ConsoleColors.RED, StageMessages.format("INVALID_HASH", diff.getDestFileName()));
            }
            GeneralMessages.generalMessage("\n");
        }
    }
    /**
     * Lists the failed objects as schema.name joined by commas, e.g. HR.EMP,HR.DEPT, in the
     * recommendation message.
     */
    private void suggestExportForInvalidHashes(List<DbDiffObject> invalidHashHard) {
        if (!invalidHashHard.isEmpty()) {
            StringBuilder objectNames = new StringBuilder();
            for (DbDiffObject diff : invalidHashHard) {
                objectNames.append(diff.getSchema()).append(".").append(diff.getObjectName()).append(",");
            }
            if (objectNames.length() > 0) {
                objectNames.deleteCharAt(objectNames.length() - 1); // remove trailing comma
            }
            GeneralMessages.generalMessage(ConsoleColors.YELLOW, StageMessages.format("INVALID_HASH_REC", objectNames.toString()));
        }
    }
    /**
     * The literal text "null" is rejected as well, since a null concatenated into a string shows
     * up as that word.
     */
    private boolean isValidSchemaAndType(String schema, String type) {
        return schema != null && !"null".equals(schema) &&
                type != null && !"null".equals(type);
    }
    /**
     * Chooses how the alter text is produced, in order: soft objects other than TYPE_SPEC use the
     * branch file as is; when either SXML is present, tables use objectDiff if the metadata diff
     * flag is off, materialized views, their logs and indexes are dropped and recreated, and
     * everything else goes through stageDbmsGenerateModify. Without SXML, objectDiff is used when
     * the flag is on, for TYPE_SPEC or for scheduler types. REF_CONSTRAINT is dropped and
     * recreated, and anything else uses the branch file.
     */
    private void stageProcessModify(DbDiffObject entry) throws ChangelogGenerationException, StageProcessException {

        boolean isSoftObject = entry.isSoftObject();
        List<String> schedulerTypes = Arrays.asList("SCHEDULE", "PROGRAM", "JOB", "JOB_CLASS", "SCHEDULER_GROUP", "CHAIN");

        if (isSoftObject && !entry.getObjectType().equalsIgnoreCase(TYPE_SPEC)) { // soft objects use the branch file content as is
            entry.setRawOutput(entry.getBranchFileContent());
        } else if ((entry.getBranchSxml() != null && !entry.getBranchSxml().isEmpty()) ||
                (entry.getMasterSxml() != null && !entry.getMasterSxml().isEmpty())) {
            //regenerate the alter ddl using the extension dbms_metadata_diff for supported types.
            if (!dbmsMetadataDiff() && entry.getObjectType().equalsIgnoreCase("TABLE")) {
                String diff = entry.objectDiff();
                entry.setRawOutput(diff);
            } else {
                if ((entry.getObjectType().equalsIgnoreCase("MATERIALIZED_VIEW")
                        || entry.getObjectType().equalsIgnoreCase("MATERIALIZED_VIEW_LOG")
                        || entry.getObjectType().equalsIgnoreCase("INDEX"))) {
                    // A materialized view drop also removes its dependents, so their index or
                    // grant DDL is appended after the recreated view; dependent objects are
                    // grouped as owner, then type, then names.
                    if (entry.getObjectType().equalsIgnoreCase("MATERIALIZED_VIEW") && !entry.getMvDependentObjects().isEmpty()) {
                        StringBuilder depObjects = new StringBuilder();
                        for (Map.Entry<String, Map<String, List<String>>> ownerEntry : entry.getMvDependentObjects().entrySet()) {
                            String owner = ownerEntry.getKey();
                            Map<String, List<String>> typeMap = ownerEntry.getValue();
                            for (Map.Entry<String, List<String>> typeEntry : typeMap.entrySet()) {
                                List<String> names = typeEntry.getValue();
                                for (String objName : names) {
                                    depObjects.append("\n\n").append(getMvDependentObjects(entry.getObjectName().toLowerCase(), objName.toLowerCase(), owner));
                                    depObjects.append("\n\n");
                                }
                            }
                        }
                        entry.setRawOutput(DropDdlGenerator.getDrop(entry) + entry.getBranchFileContent() + depObjects);
                    } else {
                        entry.setRawOutput(DropDdlGenerator.getDrop(entry) + entry.getBranchFileContent());
                    }
                    // Drop-and-recreate output is marked as deleting, so the entry is reported
                    // with the drops.
                    entry.hasDelete(true);
                } else {
                    stageDbmsGenerateModify(entry);
                }
            }
        } else if (dbmsMetadataDiff() || entry.getObjectType().equalsIgnoreCase(TYPE_SPEC) || schedulerTypes.contains(entry.getObjectType().toUpperCase())) {
            String diff = entry.objectDiff();
            if (diff != null && !diff.isEmpty())
                entry.setRawOutput(diff);
            else {
                // An empty or null diff means there is nothing to apply, so no changelog is saved
                // for the entry.
                entry.setSkipAlter(true);
            }
        } else if (entry.getObjectType().equalsIgnoreCase("REF_CONSTRAINT")) {
            entry.setRawOutput(DropDdlGenerator.getDrop(entry) + entry.getBranchFileContent());
            entry.hasDelete(true);
        } else {
            entry.setRawOutput(entry.getBranchFileContent());
        }
    }
    /**
     * Looks in <project>/src/database/<schema>/indexes/<name>.sql first, then in object_grants; an
     * index file wins when both exist. It warns that the object will be dropped and recreated,
     * returns the file text, and returns an empty string when neither exists.
     */
    private String getMvDependentObjects(String baseObjName, String objectName, String schema) {
        Path srcIndex = Path.of(ProjectConfig.getCurrentWorkingProjectRoot().toString(), "src", "database", schema.toLowerCase(), "indexes", objectName.toLowerCase() + ".sql");
        Path srcGrant = Path.of(ProjectConfig.getCurrentWorkingProjectRoot().toString(), "src", "database",schema.toLowerCase(), "object_grants", objectName.toLowerCase() + ".sql");

        try {
            if (srcIndex.toFile().exists()) {
                GeneralMessages.warnMessage(StageMessages.format("DROP_RECREATE_WARN", baseObjName,objectName));
                return Files.readString(srcIndex);
            } else if (srcGrant.toFile().exists()) {
                GeneralMessages.warnMessage(StageMessages.format("DROP_RECREATE_WARN", baseObjName, objectName));
                return Files.readString(srcGrant);
            }
            return "";
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
    /**
     * Asks DbmsMetaUtils for alter DDL between the master and branch SXML, with transforms taken
     * from export.setTransform settings; unset boolean settings count as false and an unset
     * collation clause as NEVER. The DDL is then post-processed by object type, and a null result
     * becomes a commented notice that Git reported a change without a real difference.
     */
    private void stageDbmsGenerateModify(DbDiffObject entry) throws ChangelogGenerationException {

        Connection conn = StageHelpers.getConnection();

        String collation = ProjectSettings.getSettingAsString("export.setTransform.collationClause") == null? "NEVER" : ProjectSettings.getSettingAsString("export.setTransform.collationClause");
        String alterDdl;

        try {
            alterDdl = DbmsMetaUtils.getAlterDdlWithTransform(conn,entry.getMasterSxml(),entry.getBranchSxml(),
                            entry.getObjectType().toUpperCase(),entry.getObjectName().toUpperCase(),
                    Boolean.TRUE.equals(ProjectSettings.getSettingAsBoolean("export.setTransform.constraints")),
                    Boolean.TRUE.equals(ProjectSettings.getSettingAsBoolean("export.setTransform.constraintsAsAlters")),
                    Boolean.TRUE.equals(ProjectSettings.getSettingAsBoolean("export.setTransform.refConstraints")),
                    Boolean.TRUE.equals(ProjectSettings.getSettingAsBoolean("export.setTransform.storage")),
                    Boolean.TRUE.equals(ProjectSettings.getSettingAsBoolean("export.setTransform.segmentAttributes")),
                    Boolean.TRUE.equals(ProjectSettings.getSettingAsBoolean("export.setTransform.tablespace")),
                    Boolean.TRUE.equals(ProjectSettings.getSettingAsBoolean("export.setTransform.emitSchema")),
                    entry.getSchema(), collation);

            // The lookbehind prevents double qualification: DBMS_AQADM.x becomes SYS.DBMS_AQADM.x,
            // while SYS.DBMS_AQADM.x is left alone.
            if (entry.getObjectType().equalsIgnoreCase("AQ_QUEUE") || entry.getObjectType().equalsIgnoreCase("AQ_QUEUE_TABLE")) {
                // qualify DBMS_AQADM calls with SYS
                alterDdl = alterDdl.replaceAll("(?<!SYS\\.)\\bDBMS_AQADM\\b", "SYS.DBMS_AQADM");
            }
        } catch (Exception e) {
            GeneralMessages.debugMessage(Throwables.getStackTraceAsString(e));
            throw new ChangelogGenerationException(Throwables.getStackTraceAsString(e));
        }

        // Database error text inside the returned DDL is treated as failure after the SXML pair
        // and output are written for debugging.
        if (alterDdl != null  && alterDdl.contains("ORA-")) {
            GeneralMessages.warnMessage(StageMessages.format("CAN_NOT_GET_ALTER_DDL", entry.getSchema(), entry.getObjectName()));
            StageHelpers.debugMessageWithPrettySxmlFormat(entry.getBranchSxml(),entry.getMasterSxml(), alterDdl);
            throw new ChangelogGenerationException("Error");
            
        }
        
        if (alterDdl != null) {
            if (Boolean.TRUE.equals(ProjectSettings.getSettingAsBoolean("export.setTransform.emitSchema"))) {
                // The placeholder is replaced by the schema and any surrounding quotes are kept,
                // e.g. "%USER_NAME%".T becomes "HR".T for schema HR.
                alterDdl = alterDdl.replaceAll("(\"?)%USER_NAME%(\"?)", "$1" + entry.getSchema() + "$2");
            } else {
                // remove the user placeholder together with a trailing dot
                alterDdl = alterDdl.replaceAll("(\"?%USER_NAME%\"?\\.?)", "");
            }
        }
        if (entry.getObjectType().equalsIgnoreCase("SEQUENCE") && alterDdl != null) {
            alterDdl = alterDdl.replaceAll("start with (\\d*)","/* start with $1 */");
        }

        if (entry.getObjectType().equalsIgnoreCase("TABLE") && alterDdl != null) {
            // Removes blob, clob, nclob and bfile, in any case, when they stand between whitespace
            // in table alters.
            alterDdl = alterDdl.replaceAll("(?i)(?<=\\s)(blob|clob|nclob|bfile)(?=\\s)", "");
        }

        if (alterDdl == null) {
            GeneralMessages.warnMessage(StageMessages.format("FALSE_GIT_POSITIVE", entry.getDiffEntry().getOldPath()));
            // A placeholder comment still gives the entry output, so its changelog records the
            // false positive instead of being empty.
            alterDdl = "/* \n" + StageMessages.format("FALSE_GIT_POSITIVE", entry.getDiffEntry().getOldPath()) + "\n */";
        }
        entry.setRawOutput(alterDdl);
    }
    /**
     * Looks for the first single-column ADD and the first single-column DROP in the entry's raw
     * output and flags a possible rename when both name the same schema and table but different
     * columns. For example, "ALTER TABLE HR.EMP ADD (NAME2 VARCHAR2(20))" with "ALTER TABLE HR.EMP
     * DROP (NAME)" appends the review warning and returns true. Groups 1 to 3 are the optional
     * schema, the table and the column.
     */
    private boolean potentialTableColumnRename(
            StringBuilder changelog,
            DbDiffObject entry
    ) {
        // Regex patterns for ADD and DROP in ALTER TABLE
        Pattern addPattern = Pattern.compile(
                "(?i)ALTER\\s+TABLE\\s+(?:\"?(\\w+)\"?\\.)?\"?(\\w+)\"?\\s+ADD\\s*\\(\\s*\"?(\\w+)\"?\\s+(\\w+(?:\\([^)]*\\))?)\\s*\\)");
        Pattern dropPattern = Pattern.compile(
                "(?i)ALTER\\s+TABLE\\s+(?:\"?(\\w+)\"?\\.)?\"?(\\w+)\"?\\s+DROP\\s*\\(\\s*\"?(\\w+)\"?\\s*\\)");

        Matcher addMatcher = addPattern.matcher(entry.getRawOutput());
        Matcher dropMatcher = dropPattern.matcher(entry.getRawOutput());

        if (addMatcher.find() && dropMatcher.find()) {
            // We have an ADD and a DROP in the same script,
            // now check if the table and schema match,
            // but the columns differ - flag a potential rename
            String addSchema = addMatcher.group(1);
            String addTable  = addMatcher.group(2);
            String addColumn = addMatcher.group(3);

            String dropSchema = dropMatcher.group(1);
            String dropTable  = dropMatcher.group(2);
            String dropColumn = dropMatcher.group(3);

            // If schema is null in the regex, unify it as empty
            String schema1 = (addSchema  == null) ? "" : addSchema;
            // A schema given on only one side counts as a different schema, so the warning is not
            // added in that case.
            String schema2 = (dropSchema == null) ? "" : dropSchema;

            boolean sameSchema = schema1.equalsIgnoreCase(schema2);
            boolean sameTable  = addTable.equalsIgnoreCase(dropTable);
            boolean sameColumn = addColumn.equalsIgnoreCase(dropColumn);
            // same table name, but different column
            if (sameSchema && sameTable && !sameColumn) {
                changelog.append("/* This script might contain a rename case instead of a drop/add, please review and edit this file to avoid data loss */\n\n");

                return true;
            }
        }
        return false;
    }
}
