package oracle.dbtools.raptor.newscriptrunner;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

/**
 * Runs text in a context: splits it into commands, and hands each to the registry's listeners
 * (beginEvent of all, handleEvent of each until one takes it, endEvent of all), or to the fallback
 * when none takes it.
 * <p>
 * A shell command is one line. SQL (a line starting with a SQL keyword) continues over lines until
 * a line ending in ; or a line holding only /; a PL/SQL block (declare, begin, create [or replace]
 * procedure|function|package|trigger|type) ends only at a / line.
 */
public class ScriptExecutor {

    /** Runs a command that no listener took, such as SQL on the current connection. */
    @FunctionalInterface
    public interface Fallback {
        void run(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd);
    }

    private static final Set<String> SQL_WORDS = Set.of("select", "with", "insert", "update", "delete", "merge",
            "create", "alter", "drop", "truncate", "grant", "revoke", "comment", "declare", "begin", "call",
            "explain", "lock", "rename", "analyze", "audit", "noaudit", "purge", "flashback", "commit",
            "rollback", "savepoint", "values");

    private static final Pattern PLSQL = Pattern.compile(
            "(?is)(declare|begin)\\b.*|create\\s+(or\\s+replace\\s+)?(procedure|function|package|trigger|type)\\b.*");

    private static volatile Fallback defaultFallback = (conn, ctx, cmd) -> ctx
            .writeln("Unknown command or not connected: " + cmd.getSQLOrig().trim().split("\\R", 2)[0]);

    private final ScriptRunnerContext ctx;
    private final CommandRegistry registry;
    private Fallback fallback;
    private final StringBuilder statement = new StringBuilder();
    private boolean plsql;
    private boolean comment;
    private Path scriptDir;

    /**
     * Makes an executor of the context's commands; it is also the context's ScriptExecutor
     * service, through which @file runs a file.
     */
    public ScriptExecutor(ScriptRunnerContext ctx, CommandRegistry registry) {
        this.ctx = ctx;
        this.registry = registry;
        ctx.putService(ScriptExecutor.class, this);
    }

    /** Sets what runs the commands that no listener takes in the executors made after. */
    public static void setDefaultFallback(Fallback fallback) {
        defaultFallback = fallback;
    }

    /** Sets what runs the commands that no listener takes in this executor. */
    public ScriptExecutor fallback(Fallback fallback) {
        this.fallback = fallback;
        return this;
    }

    public CommandRegistry getRegistry() {
        return registry;
    }

    /** Runs every command of the text, until its end or EXIT. */
    public void run(String text) {
        for (String line : text.split("\\R", -1)) {
            if (ctx.isExited()) {
                return;
            }
            addLine(line);
        }
        finish();
    }

    /**
     * Reads one line, and runs the command it completes.
     *
     * @return true when the line leaves a statement open, waiting for more lines
     */
    public boolean addLine(String line) {
        String trimmed = line.trim();
        if (comment || (statement.length() == 0 && trimmed.startsWith("/*"))) {
            // A comment between commands is skipped up to its */, and what follows it is read.
            int end = trimmed.indexOf("*/", comment ? 0 : 2);
            comment = end < 0;
            return comment || addLine(trimmed.substring(end + 2));
        }
        if (statement.length() == 0) {
            if (trimmed.isEmpty() || trimmed.startsWith("--") || trimmed.equals("/")) {
                return false;
            }
            String word = trimmed.split("[\\s(;]", 2)[0].toLowerCase(Locale.ROOT);
            if (!SQL_WORDS.contains(word)) {
                execute(trimmed);
                return false;
            }
            plsql = PLSQL.matcher(trimmed).matches();
        } else if (trimmed.equals("/")) {
            runStatement();
            return false;
        }
        statement.append(statement.length() == 0 ? "" : "\n").append(line);
        if (!plsql && trimmed.endsWith(";")) {
            runStatement();
            return false;
        }
        return true;
    }

    /** Runs a statement left open at the end of the input. */
    public void finish() {
        if (statement.length() > 0) {
            runStatement();
        }
    }

    /** @return the number of lines of the open statement (0 when none is open) */
    public int getOpenLines() {
        return statement.length() == 0 ? 0 : (int) statement.chars().filter(c -> c == '\n').count() + 1;
    }

    private void runStatement() {
        String text = statement.toString().trim();
        statement.setLength(0);
        if (!plsql && text.endsWith(";")) {
            text = text.substring(0, text.length() - 1);
        }
        execute(text);
    }

    /**
     * Runs one command in the context, which is the thread's current context meanwhile.
     *
     * @return true when a listener took it, false when it went to the fallback
     */
    public boolean execute(String text) {
        ScriptRunnerContext previous = ScriptRunnerContext.getCurrentContext();
        ScriptRunnerContext.setCurrentContext(ctx);
        try {
            ISQLCommand cmd = new SQLCommand(text);
            List<CommandListener> listeners = registry.getListeners();
            for (CommandListener listener : listeners) {
                try {
                    listener.beginEvent(ctx.getCurrentConnection(), ctx, cmd);
                } catch (RuntimeException e) {
                    Logger.getLogger(getClass().getName()).log(Level.WARNING, "beginEvent of " + listener.getClass().getName(), e);
                }
            }
            boolean handled = false;
            for (CommandListener listener : listeners) {
                try {
                    if (listener.handleEvent(ctx.getCurrentConnection(), ctx, cmd)) {
                        handled = true;
                        break;
                    }
                } catch (RuntimeException e) {
                    ctx.writeln(e.getMessage() != null ? e.getMessage() : e.toString());
                    handled = true;
                    break;
                }
            }
            if (!handled) {
                (fallback != null ? fallback : defaultFallback).run(ctx.getCurrentConnection(), ctx, cmd);
            }
            for (CommandListener listener : listeners) {
                try {
                    listener.endEvent(ctx.getCurrentConnection(), ctx, cmd);
                } catch (RuntimeException e) {
                    Logger.getLogger(getClass().getName()).log(Level.WARNING, "endEvent of " + listener.getClass().getName(), e);
                }
            }
            return handled;
        } finally {
            ScriptRunnerContext.setCurrentContext(previous);
        }
    }

    /**
     * Runs a script file through this executor. A relative name starts from the folder of the
     * running script when nested is true (@@), else from the context's folder ({@link
     * ScriptRunnerContext#CWD}, by default the process's); a name without extension gets .sql.
     *
     * @throws IOException when the file can't be read
     */
    public void runFile(String name, boolean nested) throws IOException {
        Path file = resolve(ctx, nested && scriptDir != null ? scriptDir : null, name);
        String text = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
        Path outer = scriptDir;
        scriptDir = file.toAbsolutePath().getParent();
        try {
            run(text);
        } finally {
            scriptDir = outer;
        }
    }

    /**
     * @return the file a command names: relative to dir, else to the context's folder; .sql is
     *     added to a name without extension
     */
    public static Path resolve(ScriptRunnerContext ctx, Path dir, String name) {
        Object cwd = ctx.getProperty(ScriptRunnerContext.CWD);
        Path base = dir != null ? dir : cwd != null ? Paths.get(cwd.toString()) : Paths.get("").toAbsolutePath();
        Path file = base.resolve(name);
        if (!file.getFileName().toString().contains(".")) {
            file = file.resolveSibling(file.getFileName() + ".sql");
        }
        return file;
    }
}
