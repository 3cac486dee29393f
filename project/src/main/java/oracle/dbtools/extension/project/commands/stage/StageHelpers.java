package oracle.dbtools.extension.project.commands.stage;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import lombok.Getter;

import oracle.dbtools.extension.project.commands.stage.objectclasses.DbDiffObject;
import oracle.dbtools.extension.project.commands.stage.transforms.ObjectTypes;
import oracle.dbtools.extension.project.core.config.ProjectConfig;
import oracle.dbtools.extension.project.core.exceptions.CreateFileException;
import oracle.dbtools.extension.project.core.exceptions.StageProcessException;
import oracle.dbtools.extension.project.core.messages.GeneralMessages;
import oracle.dbtools.extension.project.core.settings.ProjectSettings;
import oracle.dbtools.extension.project.core.utils.GitUtils;
import oracle.dbtools.util.Pair;

import org.eclipse.jgit.api.Git;

/**
 * Helpers of the stage process: settings it reads, hashes, paths and templates.
 */
public final class StageHelpers {

    /** The literal that starts the snapshot line of an exported file. */
    public static final String MARK = "-- sqlcl_snapshot";

    /** Types staged from their whole new text, as create or replace. */
    public static final List<String> SoftObjects = List.of("VIEW", "PROCEDURE", "FUNCTION", "PACKAGE_SPEC",
            "PACKAGE_BODY", "TRIGGER", "TYPE_SPEC", "TYPE_BODY", "SYNONYM");

    @Getter
    private static final List<String> excludedSchemas = new ArrayList<>();
    @Getter
    private static final List<String> excludedOrds = new ArrayList<>();
    @Getter
    private static final Map<String, List<String>> excludedObjects = new HashMap<>();
    @Getter
    private static final Map<String, List<String>> excludedApexs = new HashMap<>();

    private StageHelpers() {
    }

    /** The branch checked out in the project's repository. */
    public static String getGitBranch() throws IOException, InterruptedException {
        try (Git git = GitUtils.findGitRepo(ProjectConfig.getCurrentWorkingProjectRoot().toFile())) {
            return git == null ? null : git.getRepository().getBranch();
        }
    }

    /** The install script runs the main changelog of the configured format. */
    public static boolean isCorrectInstallFile(String script, String format) {
        return script.contains("main.changelog." + ("sql".equalsIgnoreCase(format) ? "sql" : "xml"));
    }

    public static boolean isReleaseIsolation() {
        return Boolean.TRUE.equals(ProjectSettings.getSettingAsBoolean("stage.releaseIsolation"));
    }

    public static boolean isSqlStage() {
        return "sql".equalsIgnoreCase(ProjectSettings.getSettingAsString("stage.generatedFormat"));
    }

    public static Connection getConnection() {
        return ProjectConfig.getCurrentContext().getCurrentConnection();
    }

    public static boolean filesAreDifferent(Path a, Path b) throws IOException {
        if (!Files.exists(a) || !Files.exists(b)) {
            return true;
        }
        return Files.mismatch(a, b) != -1;
    }

    /** A missing file is different from any text. */
    public static boolean filesAreDifferent(Path file, String text) throws IOException {
        return !Files.exists(file) || !Files.readString(file, StandardCharsets.UTF_8).equals(text);
    }

    /** root/schema/types/file, schema and type folder in lower case: root/hr/tables/emp.sql. */
    public static Path getDestPath(String root, String schema, String type, String fileName) {
        return Path.of(root, schema.toLowerCase(), ObjectTypes.plural(type).toLowerCase(), fileName);
    }

    /** Statements are staged as written. */
    public static String applyFormatting(String text) {
        return text == null ? null : text.trim();
    }

    public static String getGuid() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    /**
     * SHA-1 (hex) of the text before the snapshot line, trimmed: a file's stored hash matches
     * the hash of the whole file while its statements are unchanged.
     */
    public static String getSha1fromString(String text) throws StageProcessException {
        String body = text == null ? "" : text;
        int mark = body.indexOf(MARK);
        if (mark >= 0) {
            body = body.substring(0, mark);
        }
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            return HexFormat.of().formatHex(md.digest(body.trim().getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new StageProcessException(e.getMessage(), e);
        }
    }

    public static void debugMessageWithPrettySxmlFormat(String branchSxml, String masterSxml, String ddl) {
        GeneralMessages.debugMessage("branch sxml:\n" + branchSxml + "\nmaster sxml:\n" + masterSxml + "\nddl:\n" + ddl);
    }

    /** The entry's file in the working tree of the repository. */
    public static Path getSrcFilePath(DbDiffObject entry) {
        Path root = ProjectConfig.getCurrentWorkingProjectRoot();
        try (Git git = GitUtils.findGitRepo(root.toFile())) {
            if (git != null) {
                root = git.getRepository().getWorkTree().toPath();
            }
        }
        String path = "DELETE".equals(entry.getAction()) ? entry.getDiffEntry().getOldPath() : entry.getDiffEntry().getNewPath();
        return root.resolve(path);
    }

    public static Pair<Path, String> createFileUsingTemplate(Path dir, String name, String resource) throws CreateFileException {
        return createFileUsingTemplate(dir, name, resource, Map.of());
    }

    /**
     * Returns the file's text when it exists; else writes the template resource there, with each
     * key of the map replaced by its value, and returns that.
     */
    public static Pair<Path, String> createFileUsingTemplate(Path dir, String name, String resource, Map<String, String> replacements) throws CreateFileException {
        Path file = dir.resolve(name);
        try {
            if (Files.exists(file)) {
                return new Pair<>(file, Files.readString(file, StandardCharsets.UTF_8));
            }
            String text;
            String res = resource.replace('\\', '/');
            try (InputStream in = StageHelpers.class.getResourceAsStream(res)) {
                if (in == null) {
                    throw new CreateFileException(StageMessages.format("TEMPLATE_NOT_FOUND", res));
                }
                text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            for (Map.Entry<String, String> e : replacements.entrySet()) {
                text = text.replace(e.getKey(), e.getValue() == null ? "" : e.getValue());
            }
            Files.createDirectories(dir);
            Files.writeString(file, text, StandardCharsets.UTF_8);
            GeneralMessages.createFileMsg(ProjectConfig.getCurrentWorkingProjectRoot().relativize(file.toAbsolutePath()).toString());
            return new Pair<>(file, text);
        } catch (IOException e) {
            throw new CreateFileException(StageMessages.format("TEMPLATE_FAILED", resource) + ": " + e.getMessage());
        }
    }
}
