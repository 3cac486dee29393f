package oracle.dbtools.common.utils;

import java.nio.file.Path;

import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;

/**
 * The session's working folder: the one {@code cd} set, else the folder the shell started in.
 * Scripts named by {@code @file} and {@code start file} are found relative to it.
 */
public final class FileUtils {

    /** The context property that holds the folder {@code cd} set. */
    public static final String CWD = ScriptRunnerContext.CWD;

    private FileUtils() {
    }

    public static String getCWD(ScriptRunnerContext ctx) {
        Object cwd = ctx == null ? null : ctx.getProperty(CWD);
        return cwd != null ? cwd.toString() : Path.of("").toAbsolutePath().toString();
    }

    /** The path resolved against the session's working folder. */
    public static Path resolve(ScriptRunnerContext ctx, String path) {
        return Path.of(getCWD(ctx)).resolve(path).normalize();
    }
}
