package oracle.dbtools.extension.project.core.messages;

import com.google.common.base.Throwables;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

import oracle.dbtools.extension.project.core.config.ProjectConfig;
import oracle.dbtools.extension.project.core.utils.ConsoleColors;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;

/**
 * The messages of the project commands, written to the shell context of the thread. Verbose and
 * debug messages appear only when the command runs with -verbose; with -log every message is
 * also appended to the log file.
 */
public final class GeneralMessages {

    /** Context property: Boolean.TRUE when the running command was given -verbose. */
    public static final String VERBOSE = "project.verbose";
    /** Context property: the log file of the running command, or null. */
    public static final String LOG_PATH = "project.log.path";

    private GeneralMessages() {
    }

    public static void createDirMsg(String dir) {
        generalMessage("Created directory " + dir);
    }

    public static void createFileMsg(String file) {
        generalMessage("Created file " + file);
    }

    public static void updateChangeMsg(String file) {
        generalMessage("Updated file " + file);
    }

    public static void sortChangeMsg(String file) {
        generalMessage("Sorted file " + file);
    }

    public static void excludeFileMsg(String file) {
        generalMessage("Excluded " + file);
    }

    public static void moveFolderMsg(String from, String to) {
        generalMessage("Moved " + from + " to " + to);
    }

    public static void debugMessage(String msg) {
        verboseMessage(msg);
    }

    public static void debugException(Exception e) {
        verboseMessage(Throwables.getStackTraceAsString(e));
    }

    public static void verboseMessage(String msg) {
        ScriptRunnerContext ctx = ProjectConfig.getCurrentContext();
        if (ctx != null && Boolean.TRUE.equals(ctx.getProperty(VERBOSE))) {
            generalMessage(msg);
        }
    }

    public static void warnMessage(String msg) {
        generalMessage(ConsoleColors.YELLOW, "WARNING: " + msg);
    }

    public static void errorMessage(String msg) {
        errorMessage(ConsoleColors.RED, msg);
    }

    public static void errorMessage(ConsoleColors color, String msg) {
        generalMessage(color, "ERROR: " + msg);
    }

    public static void generalMessage(ConsoleColors color, String msg) {
        write(color.getCode() + msg + ConsoleColors.RESET.getCode(), msg);
    }

    public static void generalMessage(String msg) {
        write(msg, msg);
    }

    private static void write(String text, String plain) {
        ScriptRunnerContext ctx = ProjectConfig.getCurrentContext();
        if (ctx == null) {
            return;
        }
        ctx.writeln(text);
        Object log = ctx.getProperty(LOG_PATH);
        if (log != null) {
            try {
                Files.writeString(Path.of(log.toString()), plain + System.lineSeparator(), StandardCharsets.UTF_8,
                        StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            } catch (IOException e) {
                // the console keeps the message
            }
        }
    }
}
