/*
 * Implements the project shell command. The parser type from createType splits the input into a
 * sub-command and options. handleEvent then checks that the folder is a project, dispatches to one
 * private method per sub-command and turns any exception into an error message. Verbose and log
 * settings reach the message helpers as context properties that are set before dispatch and
 * cleared in finally, so they last for a single command. Staging compares two git trees, keeps the
 * changed .sql files under src/database and hands them to StageUtils, while gen-artifact zips the
 * dist folder.
 */
package oracle.dbtools.extension.project;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import oracle.dbtools.extension.SQLCLService;
import oracle.dbtools.extension.project.commands.export.ExportCommand;
import oracle.dbtools.extension.project.commands.stage.StageMessages;
import oracle.dbtools.extension.project.commands.stage.StageUtils;
import oracle.dbtools.extension.project.commands.stage.objectclasses.DbDiffObject;
import oracle.dbtools.extension.project.core.config.ProjectConfig;
import oracle.dbtools.extension.project.core.messages.GeneralMessages;
import oracle.dbtools.extension.project.core.settings.ProjectSettings;
import oracle.dbtools.extension.project.core.utils.GitUtils;
import oracle.dbtools.raptor.newscriptrunner.CommandListener;
import oracle.dbtools.raptor.newscriptrunner.IHelp;
import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.commands.Connected;
import oracle.dbtools.raptor.newscriptrunner.util.command.ParsedCommandListener;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Factory;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Id;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Option;
import oracle.dbtools.raptor.newscriptrunner.util.parser.ParsedCommand;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Type;
import oracle.dbtools.versions.SQLclVersion;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.diff.DiffEntry;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.treewalk.CanonicalTreeParser;

/**
 * The project command: a database project in a folder (usually a git repository), whose objects
 * are exported as files and whose changes between branches are staged as Liquibase changelogs.
 * <pre>
 * project init -name N [-schemas S1,S2]
 * project config [set -name K -value V]
 * project export [-schemas S1,S2]
 * project stage [-branch-name BASE] | project stage add-custom -file-name F [-level STAGE]
 * project release -version V [-include C1,C2 | -exclude C1,C2]
 * project gen-artifact [-name N] [-format zip]
 * </pre>
 * Every sub-command takes -verbose, and -log [-log-path P] to copy its messages to a file.
 */
public class ProjectCommand extends ParsedCommandListener implements IHelp, SQLCLService, Connected {

    /**
     * Ids of the parser's types and options. Each underscore in a name becomes a hyphen, so
     * BRANCH_NAME yields the -branch-name option and GEN_ARTIFACT the gen-artifact sub-command of
     * the usage above.
     */
    public enum Symbol implements Id {
        PROJECT, INIT, CONFIG, EXPORT, STAGE, RELEASE, GEN_ARTIFACT, WORDS,
        NAME, SCHEMAS, VALUE, BRANCH_NAME, FILE_NAME, LEVEL, VERSION, INCLUDE, EXCLUDE, FORMAT,
        VERBOSE, LOG, LOG_PATH;

        @Override
        public String getName() {
            return Id.super.getName().replace("_", "-");
        }
    }

    @Override
    protected Type createType() {
        // Verbose, log and log-path sit on the base type, so every sub-command accepts them. Name
        // and version are required only under init and release. Config and stage take their
        // optional extra word through words.
        return Factory.type(Symbol.PROJECT).base()
                .add(flag(Symbol.VERBOSE)).add(flag(Symbol.LOG)).add(option(Symbol.LOG_PATH))
                .add(Factory.type(Symbol.INIT).add(Factory.option(Symbol.NAME).required().build()).add(option(Symbol.SCHEMAS)).build())
                .add(Factory.type(Symbol.CONFIG).add(option(Symbol.NAME)).add(option(Symbol.VALUE))
                        .set(words("set")).build())
                .add(Factory.type(Symbol.EXPORT).add(option(Symbol.SCHEMAS)).build())
                .add(Factory.type(Symbol.STAGE).add(option(Symbol.BRANCH_NAME)).add(option(Symbol.FILE_NAME))
                        .add(option(Symbol.LEVEL)).set(words("add-custom")).build())
                .add(Factory.type(Symbol.RELEASE).add(Factory.option(Symbol.VERSION).required().build())
                        .add(option(Symbol.INCLUDE)).add(option(Symbol.EXCLUDE)).build())
                .add(Factory.type(Symbol.GEN_ARTIFACT).add(option(Symbol.NAME)).add(option(Symbol.FORMAT)).build())
                .build();
    }

    private static Option<String> option(Symbol id) {
        return Factory.<String>option(id).build();
    }

    private static Option<Boolean> flag(Symbol id) {
        // Flags default to false, so isFlagSet reports false when the option is left out.
        return Factory.<Boolean>option(id).flag().defaultValue(Boolean.FALSE).build();
    }

    /** An optional word after the sub-command, such as config set. */
    private static oracle.dbtools.raptor.newscriptrunner.util.parser.Grammar words(String word) {
        // The grammar accepts only the given word. getGrammarValue is non-null only when that word
        // was typed, which is how config set and stage add-custom are told apart from plain config
        // and stage.
        return Factory.grammar().add(Factory.rule(Symbol.WORDS).eq(Factory.word(word))).build();
    }

    @Override
    protected boolean handleEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd, ParsedCommand parsed) {
        // Makes ctx the current context before any other step, ahead of the project-root lookup on
        // the next line.
        ScriptRunnerContext.setCurrentContext(ctx);
        Path root = ProjectConfig.getCurrentWorkingProjectRoot();
        ctx.putProperty(GeneralMessages.VERBOSE, parsed.isFlagSet(Symbol.VERBOSE));
        if (parsed.isFlagSet(Symbol.LOG)) {
            String logPath = parsed.getOptionValue(Symbol.LOG_PATH);
            // A relative -log-path resolves against the project root; without one, the log is
            // project.log in the root. A -log-path given without -log is ignored.
            ctx.putProperty(GeneralMessages.LOG_PATH, logPath != null ? root.resolve(logPath).toString() : root.resolve("project.log").toString());
        }
        try {
            Symbol sub = (Symbol) parsed.getType().getId();
            // Every sub-command except init needs an existing project at root. Even this error
            // returns true, so the shell treats the command as handled.
            if (sub != Symbol.INIT && !ProjectSettings.isProject(root)) {
                GeneralMessages.errorMessage(StageMessages.format("PROJECT_NOT_FOUND", root));
                return true;
            }
            switch (sub) {
                case INIT -> init(ctx, conn, root, parsed);
                case CONFIG -> config(root, parsed);
                case EXPORT -> export(conn, root, parsed);
                case STAGE -> stage(ctx, root, parsed);
                case RELEASE -> new StageUtils(root, ctx).release(parsed.getOptionValue(Symbol.VERSION),
                        list(parsed.getOptionValue(Symbol.INCLUDE)), list(parsed.getOptionValue(Symbol.EXCLUDE)));
                case GEN_ARTIFACT -> genArtifact(root, parsed);
                // Any other id, such as the bare base type, does nothing.
                default -> { }
            }
        } catch (Exception e) {
            // Errors are reported, not rethrown. An exception without a message falls back to
            // toString, so its class name still shows.
            GeneralMessages.errorMessage(e.getMessage() == null ? e.toString() : e.getMessage());
            GeneralMessages.debugException(e);
        } finally {
            // Cleared even on failure, so one command's verbose or log setting does not carry over
            // to the next.
            ctx.putProperty(GeneralMessages.VERBOSE, null);
            ctx.putProperty(GeneralMessages.LOG_PATH, null);
        }
        return true;
    }

    private static List<String> list(String csv) {
        // Splits a comma list, trimming and dropping blanks: " a, ,b " gives [a, b] and "," gives
        // an empty list. Null stays null so callers can tell an absent option from an empty one.
        return csv == null ? null : Arrays.stream(csv.split(",")).map(String::trim).filter(s -> !s.isEmpty()).collect(Collectors.toList());
    }

    private void init(ScriptRunnerContext ctx, Connection conn, Path root, ParsedCommand parsed) throws Exception {
        if (ProjectSettings.isProject(root)) {
            GeneralMessages.errorMessage(StageMessages.format("PROJECT_EXISTS", root));
            return;
        }
        List<String> schemas = list(parsed.getOptionValue(Symbol.SCHEMAS));
        if (schemas == null) {
            // Without -schemas, the project gets the connected schema, or no schema when there is
            // no open connection with a schema.
            schemas = conn != null && !conn.isClosed() && conn.getSchema() != null ? List.of(conn.getSchema()) : List.of();
        }
        // createDirectories leaves existing folders and their contents alone, so init works in a
        // folder that already has files but is not a project.
        Files.createDirectories(root);
        ProjectSettings.create(root, parsed.getOptionValue(Symbol.NAME), schemas);
        Files.createDirectories(root.resolve("src").resolve("database"));
        Files.createDirectories(root.resolve("dist"));
        GeneralMessages.verboseMessage("Created " + ProjectSettings.SETTINGS_FILE + ", src/database and dist");
        GeneralMessages.generalMessage(StageMessages.format("PROJECT_CREATED", parsed.getOptionValue(Symbol.NAME), root));
    }

    private void config(Path root, ParsedCommand parsed) throws Exception {
        String name = parsed.getOptionValue(Symbol.NAME);
        // config set -name K -value V stores the value and then lists only key K. Plain config
        // lists every setting, or only the -name key when one is given.
        if (parsed.getGrammarValue() != null) {
            String value = parsed.getOptionValue(Symbol.VALUE);
            if (name == null || value == null) {
                GeneralMessages.errorMessage(StageMessages.get("CONFIG_SET_USAGE"));
                return;
            }
            ProjectSettings.setSetting(root, name, value);
        }
        for (Map.Entry<String, String> e : ProjectSettings.getSettings(root).entrySet()) {
            if (name == null || name.equals(e.getKey())) {
                GeneralMessages.generalMessage(e.getKey() + ": " + e.getValue());
            }
        }
    }

    private void export(Connection conn, Path root, ParsedCommand parsed) throws Exception {
        if (conn == null || conn.isClosed()) {
            GeneralMessages.errorMessage(StageMessages.get("EXPORT_NO_CONNECTION"));
            return;
        }
        List<String> schemas = list(parsed.getOptionValue(Symbol.SCHEMAS));
        // Schemas fall back in order: the option, then the project's schemas setting, then the
        // connection's current schema. An option that lists no names, such as ",", also falls
        // through.
        if (schemas == null || schemas.isEmpty()) {
            schemas = ProjectSettings.getSettingAsList("schemas");
        }
        if (schemas.isEmpty()) {
            schemas = List.of(conn.getSchema());
        }
        ExportCommand.export(conn, root, schemas);
    }

    private void stage(ScriptRunnerContext ctx, Path root, ParsedCommand parsed) throws Exception {
        if (parsed.getGrammarValue() != null) {
            String file = parsed.getOptionValue(Symbol.FILE_NAME);
            if (file == null) {
                GeneralMessages.errorMessage(StageMessages.get("ADD_CUSTOM_USAGE"));
                return;
            }
            String level = parsed.getOptionValue(Symbol.LEVEL);
            // A custom file without -level is created at the STAGE level.
            new StageUtils(root, ctx).getLogService().createCustomFile(file, level == null ? "STAGE" : level);
            return;
        }
        try (Git git = GitUtils.findGitRepo(root.toFile())) {
            if (git == null) {
                // When no repository is found for the project folder, staging stops with this
                // message.
                GeneralMessages.errorMessage(StageMessages.get("NULL_BRANCH_NAME"));
                return;
            }
            Repository repo = git.getRepository();
            String base = parsed.getOptionValue(Symbol.BRANCH_NAME);
            if (base == null) {
                // The base is main when that local branch exists, otherwise master without
                // checking it. A missing master is caught by the tree lookup below.
                base = repo.findRef("refs/heads/main") != null ? "main" : "master";
            }
            // The ^{tree} suffix resolves the branch and HEAD to their commits' tree ids. Null
            // means a name does not resolve, for example in a repository with no commits yet.
            ObjectId baseTree = repo.resolve(base + "^{tree}");
            ObjectId headTree = repo.resolve("HEAD^{tree}");
            if (baseTree == null || headTree == null) {
                GeneralMessages.errorMessage(StageMessages.format("BRANCH_NOT_FOUND", base));
                return;
            }
            // Diff paths are relative to the work tree with forward slashes, so src/database is
            // written the same way. With the work tree at /repo and root at /repo/db, the prefix
            // is db/src/database/.
            String prefix = repo.getWorkTree().toPath().toAbsolutePath().normalize()
                    .relativize(root.resolve("src").resolve("database")).toString().replace('\\', '/') + "/";
            Map<String, LinkedList<DbDiffObject>> diffs = new LinkedHashMap<>();
            // The three groups are created in this order even when empty. Other change types, such
            // as RENAME or COPY, find no group and are skipped below.
            for (String action : List.of("ADD", "MODIFY", "DELETE")) {
                diffs.put(action, new LinkedList<>());
            }
            try (var reader = repo.newObjectReader()) {
                CanonicalTreeParser oldTree = new CanonicalTreeParser(null, reader, baseTree);
                CanonicalTreeParser newTree = new CanonicalTreeParser(null, reader, headTree);
                for (DiffEntry entry : git.diff().setOldTree(oldTree).setNewTree(newTree).call()) {
                    // A deleted file has only its old path, so it is judged by that path; every
                    // other change is judged by its new path.
                    String path = entry.getChangeType() == DiffEntry.ChangeType.DELETE ? entry.getOldPath() : entry.getNewPath();
                    LinkedList<DbDiffObject> group = diffs.get(entry.getChangeType().name());
                    // Keeps only changes to files under the prefix whose names end in .sql, in any
                    // letter case.
                    if (group == null || !path.startsWith(prefix) || !path.toLowerCase(Locale.ROOT).endsWith(".sql")) {
                        continue;
                    }
                    // An added file has no old text and a deleted one no new text, so DbDiffObject
                    // receives null for the missing side.
                    String newText = entry.getChangeType() == DiffEntry.ChangeType.DELETE ? null : text(repo, entry.getNewId().toObjectId());
                    String oldText = entry.getChangeType() == DiffEntry.ChangeType.ADD ? null : text(repo, entry.getOldId().toObjectId());
                    group.add(new DbDiffObject(entry, newText, oldText));
                }
            }
            // The returned map is read only for its DROP_CHANGES and ERROR_CHANGES groups.
            // getOrDefault covers a result that lacks either group.
            Map<String, LinkedList<DbDiffObject>> result = new StageUtils(root, ctx).stageStartProcessing(diffs, false);
            for (DbDiffObject drop : result.getOrDefault(StageUtils.DROP_CHANGES, new LinkedList<>())) {
                GeneralMessages.warnMessage(StageMessages.format("STAGED_DROP", drop.getObjectType(), drop.getSchema(), drop.getObjectName(),
                        drop.getDestPath() == null ? "" : root.relativize(drop.getDestPath())));
            }
            for (DbDiffObject error : result.getOrDefault(StageUtils.ERROR_CHANGES, new LinkedList<>())) {
                GeneralMessages.errorMessage(StageMessages.format("STAGE_PROCESS_ERROR", error.getObjectType(), error.getObjectName(), error.getErrMessage()));
            }
        }
    }

    private static String text(Repository repo, ObjectId blob) throws IOException {
        // Blob bytes are always decoded as UTF-8, whatever encoding the file uses.
        return new String(repo.open(blob).getBytes(), StandardCharsets.UTF_8);
    }

    private void genArtifact(Path root, ParsedCommand parsed) throws IOException {
        String format = parsed.getOptionValue(Symbol.FORMAT);
        // Accepts no format or zip in any letter case; anything else stops with an error.
        if (format != null && !format.equalsIgnoreCase("zip")) {
            GeneralMessages.errorMessage(StageMessages.format("ARTIFACT_FORMAT", format));
            return;
        }
        // The artifact name comes from -name, or else the project's name setting.
        String name = Optional.ofNullable((String) parsed.getOptionValue(Symbol.NAME)).orElse(ProjectSettings.getSettingAsString("name"));
        Path dist = root.resolve("dist");
        if (!Files.isDirectory(dist)) {
            GeneralMessages.errorMessage(StageMessages.get("ARTIFACT_NO_DIST"));
            return;
        }
        // The archive goes to artifact/<name>.zip beside dist; the name demo gives
        // root/artifact/demo.zip. Opening it replaces an earlier file with the same name.
        Path zip = root.resolve("artifact").resolve(name + ".zip");
        Files.createDirectories(zip.getParent());
        try (OutputStream out = Files.newOutputStream(zip); ZipOutputStream zos = new ZipOutputStream(out);
             Stream<Path> files = Files.walk(dist)) {
            // Files are sorted so the entry order is stable. Entries are named relative to dist
            // with forward slashes, so dist/sql/a.sql is stored as sql/a.sql.
            for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile).sorted()::iterator) {
                zos.putNextEntry(new ZipEntry(dist.relativize(file).toString().replace('\\', '/')));
                Files.copy(file, zos);
                zos.closeEntry();
                GeneralMessages.verboseMessage("Added " + root.relativize(file));
            }
        }
        GeneralMessages.generalMessage(StageMessages.format("ARTIFACT_CREATED", root.relativize(zip)));
    }

    @Override
    public Optional<String> getHelp(ScriptRunnerContext ctx, String flag) {
        // Help pages are built from the same type used for parsing, so the help matches the
        // options that createType accepts.
        return createHelpPages(ctx, createType()).get(flag);
    }

    @Override
    public String getCommand() {
        return "project";
    }

    @Override
    public boolean isSqlPlus() {
        return false;
    }

    @Override
    public boolean needsConnection() {
        // Init uses a connection only when one is open, to pick its default schema.
        return false; // export checks its connection itself
    }

    @Override
    public String getDescription() {
        return StageMessages.get("PROJECT_DESC");
    }

    @Override
    public Class<? extends CommandListener> getCommandListener() {
        return getClass();
    }

    @Override
    public String getExtensionName() {
        return "project";
    }

    @Override
    public String getExtensionDescription() {
        return StageMessages.get("PROJECT_DESC");
    }

    @Override
    public String getExtensionVersion() {
        return SQLclVersion.getSQLclVersion();
    }
}
