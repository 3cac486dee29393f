package oracle.dbtools.extension.utils;

import java.util.Objects;

import oracle.dbtools.extension.diff.Messages;
import oracle.dbtools.extension.project.core.utils.ConsoleColors;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;

/**
 * Small helper utility class providing convenience methods and centralized
 * handling of message printing to the {@link ScriptRunnerContext}.
 *
 * <p>It only relies on:
 * <ul>
 *   <li>{@link Messages} (key->text lookup)</li>
 *   <li>{@link ConsoleColors} (ANSI color codes)</li>
 *   <li>{@link ScriptRunnerContext} (environment writer)</li>
 * </ul>
 *
 */
public final class MessagesUtils {

    /** Message severity/levels understood by the helper. */
    public enum Level {
        /**
         * Each level selects a color and prefix in buildArgs: INFO green, WARN yellow, ERROR red,
         * DEBUG cyan.
         */
        INFO,
        WARN,
        ERROR,
        DEBUG
    }

    private MessagesUtils() {
        // utility class: prevent instantiation
    }

    // ---------------------------------------------------------------------
    // Generic API
    // ---------------------------------------------------------------------

    /**
     * Print a single message to ctx.writeln with color based on the log level and formatting.
     *
     * @param ctx the script runner context used to emit text (must not be null)
     * @param level the message level (INFO/WARN/ERROR/DEBUG)
     * @param key message key in the resource bundle
     * @param args optional formatting args for the message
     */
    public static void printMessage(ScriptRunnerContext ctx, Level level, String key, Object... args) {
        // Checked up front so a null context fails before any message lookup rather than at the
        // final writeln.
        Objects.requireNonNull(ctx, "ctx");

        // Build args passed to the format template, starting with: color, ansiReset, prefix, then actual args
        Object[] fmtArgs = buildArgs(level, args);

        // Format the template (may contain {0} {1} ... placeholders)
        String msg = format(key, fmtArgs);

        // Emit a single newline-terminated message
        ctx.writeln(msg);
    }

    /**
     * Convenience: print a verbose message only if verbose == true.
     *
     * @param ctx script runner context
     * @param isVerbose flag indicating whether verbose output is enabled
     * @param key message key
     * @param args formatting args
     */
    public static void printVerboseMessage(ScriptRunnerContext ctx, boolean isVerbose, String key, Object... args) {
        // Returns before any lookup or formatting, so disabled verbose output costs nothing.
        // Enabled messages print at INFO level.
        if (!isVerbose) return;
        printMessage(ctx, Level.INFO, key, args);
    }

    /**
     * Convenience: print a debug message only if debug == true.
     *
     * @param ctx script runner context
     * @param isDebug flag indicating whether debug output is enabled
     * @param key message key
     * @param args formatting args
     */
    public static void printDebugMessage(ScriptRunnerContext ctx, boolean isDebug, String key, Object... args) {
        if (!isDebug) return;
        printMessage(ctx, Level.DEBUG, key, args);
    }

    /**
     * Print a concise user-facing error message (and optionally a stack trace when debug is enabled).
     *
     * <p>If debug == false only the concise message is printed. If debug == true the concise message
     * is printed first and then a detailed stack trace is printed in the "raw" debug format.</p>
     *
     * @param ctx the script runner context
     * @param isDebug when true, also emit the full stack trace
     * @param userMessageKey message key for the short user-facing error (e.g. "CANT_INIT_PROJECT")
     * @param t optional throwable whose stack trace should be printed when debug==true (may be null)
     */
    public static void printException(ScriptRunnerContext ctx, boolean isDebug, String userMessageKey, Throwable t) {
        // concise error for the user
        printMessage(ctx, Level.ERROR, userMessageKey);

        // If debug and throwable present, print a detailed stack trace.
        if (!isDebug || t == null) return;

        // The whole trace is passed as one argument of DIFF_DEBUG_RAW, so it is written by a
        // single writeln after the short error line.
        printDebugRaw(ctx, true, safeStackTrace(t));
    }

    // ---------------------------------------------------------------------
    // Internal helpers
    // ---------------------------------------------------------------------

    /**
     * Format the message using {@link Messages#format(String, Object...)}.
     * Falls back to {@link Messages#getString(String)} and ultimately returns the key if lookup fails.
     *
     * @param key message key
     * @param args formatting arguments (may be empty)
     * @return formatted message string
     */
    private static String format(String key, Object... args) {
        try {
            // Any failure here, such as a missing key or a bad template, falls through to the
            // plain lookup, which applies none of the args.
            return Messages.format(key, args);
        } catch (Throwable ignored) {
            // If formatting fails for any reason, try a plain lookup
            try {
                // Reached only when formatting threw. If this also throws, the key itself is
                // printed, so an error path never raises its own exception.
                return Messages.getString(key);
            } catch (Throwable ignored2) {
                // As a last resort return the key so something is printed rather than crashing
                return key;
            }
        }
    }

    /**
     * Build the argument array to pass to the formatting template.
     *
     * The template should contain (in order): {0} => AnsiCode start, {1} => ansiReset, {2} => prefix.
     * This helper prepends those values to the provided {@code tail} args so callers only need
     * to pass the template-specific args.
     *
     * @param level message level to determine color and prefix
     * @param tail actual args (passed by the caller)
     * @return concatenated args array to use with Messages.format
     */
    private static Object[] buildArgs(Level level, Object[] tail) {
        String ansi = ConsoleColors.RESET.getCode();
        String start;
        String prefix;

        // The level must not be null, because switching on a null enum throws
        // NullPointerException.
        switch (level) {
            case WARN:
                start = ConsoleColors.YELLOW_BOLD.getCode();
                prefix = Messages.getString("DIFF_PREFIX_WARN");
                break;
            case ERROR:
                start = ConsoleColors.RED_BOLD.getCode();
                prefix = Messages.getString("DIFF_PREFIX_ERROR");
                break;
            case DEBUG:
                start = ConsoleColors.CYAN_BOLD.getCode();
                prefix = Messages.getString("DIFF_PREFIX_DEBUG");
                break;
            case INFO:
            default:
                start = ConsoleColors.GREEN_BOLD.getCode();
                prefix = Messages.getString("DIFF_PREFIX_INFO");
                break;
        }

        // Template expects {0}=color, {1}=reset, {2}=prefix then actual args follow (starting at {3})
        Object[] out = new Object[3 + (tail == null ? 0 : tail.length)];
        // The first three slots are fixed so every template can rely on them. With level WARN and
        // args {"t1"} the array is {yellow, reset, warn prefix, "t1"}, so the caller's first arg
        // lands on {3}.
        out[0] = start;
        out[1] = ansi;
        out[2] = prefix;

        // An empty varargs call, or an explicit null array, yields just the three fixed slots.
        if (tail != null && tail.length > 0) {
            System.arraycopy(tail, 0, out, 3, tail.length);
        }
        return out;
    }

    /**
     * Print a raw debug payload (multi-line) in a single DIFF_DEBUG_RAW message.
     *
     * @param ctx script runner context
     * @param isDebug when false this is a no-op
     * @param rawMessage the raw string to print
     */
    public static void printDebugRaw(ScriptRunnerContext ctx, boolean isDebug, String rawMessage) {
        if (!isDebug) return;
        // Use the DIFF_DEBUG_RAW template
        Object[] fmt = buildArgs(Level.DEBUG, new Object[] { rawMessage });
        ctx.writeln(format("DIFF_DEBUG_RAW", fmt));
    }

    /**
     * Render a stack-trace string for debug output, including the chain of causes.
     *
     * @param t throwable to render
     * @return the stack trace string
     */
    private static String safeStackTrace(Throwable t) {
        StringBuilder sb = new StringBuilder();
        // Layout: the throwable's toString, one indented "at" line per frame, then "Caused by: "
        // before each cause.
        sb.append(t.toString()).append('\n');
        for (StackTraceElement ste : t.getStackTrace()) {
            sb.append("    at ").append(ste.toString()).append('\n');
        }
        Throwable cause = t.getCause();
        // The cause chain is followed recursively. A throwable that lists itself as its cause
        // stops here instead of recursing forever.
        if (cause != null && cause != t) {
            sb.append("Caused by: ").append(safeStackTrace(cause));
        }
        return sb.toString();
    }
}
