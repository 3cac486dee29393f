package oracle.dbtools.raptor.newscriptrunner.cmdline;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import oracle.dbtools.raptor.newscriptrunner.CommandRegistry;
import oracle.dbtools.raptor.newscriptrunner.ScriptExecutor;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.scheduler.SchedulerDaemon;

/**
 * The shell's start: sql [-mcp] [-name SAVED | user/password@connect-string] [@script [args]]. The
 * script's arguments are read but not used yet (no substitution variables). With -mcp the shell
 * serves the MCP server of the mcp extension on stdin and stdout until stdin ends; with
 * -daemon start|status|stop it runs the scheduler's daemon.
 * <p>
 * Makes the context and its executor over the built-in commands and every enabled extension's,
 * connects when asked (through the CONNECT command), then runs the script and ends, or reads the
 * commands typed at SQL&gt; until EXIT or the end of the input.
 */
public final class SqlCli {

    private SqlCli() {
    }

    public static void main(String[] args) throws IOException {
        System.exit(run(args, new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))));
    }

    /**
     * @return the exit code
     */
    public static int run(String[] args, BufferedReader input) throws IOException {
        if (args.length > 0 && args[0].equals("-daemon")) {
            return SchedulerDaemon.command(args.length > 1 ? args[1] : "status");
        }
        String connect = null;
        String script = null;
        List<String> scriptArgs = new ArrayList<>();
        boolean mcp = false;
        for (int i = 0; i < args.length; i++) {
            if (script != null) {
                scriptArgs.add(args[i]);
            } else if (args[i].equals("-name") && i + 1 < args.length) {
                connect = "connect -name " + args[++i];
            } else if (args[i].equals("-mcp")) {
                mcp = true;
            } else if (args[i].startsWith("@")) {
                script = args[i].substring(1);
            } else if (connect == null && !args[i].startsWith("-")) {
                connect = "connect " + args[i];
            } else {
                System.err.println("Usage: sql [-mcp] [-name SAVED | user/password@connect-string] [@script [args]]");
                return 1;
            }
        }

        // stdout carries the MCP protocol: the shell's own output goes to stderr
        PrintStream stdout = System.out;
        if (mcp) {
            System.setOut(System.err);
        }
        ScriptRunnerContext ctx = new ScriptRunnerContext();
        ctx.setCommandLine(true);
        ScriptExecutor executor = new ScriptExecutor(ctx, CommandRegistry.standard());
        if (connect != null) {
            executor.execute(connect);
        }
        if (mcp) {
            return serveMcp(ctx, stdout);
        }
        // the input that commands are read from, where a prompt with no terminal reads its answer
        ctx.putService(BufferedReader.class, input);
        if (script != null) {
            executor.run("@\"" + script + "\"");
            return ctx.getExitCode();
        }
        while (!ctx.isExited()) {
            int open = executor.getOpenLines();
            ctx.write(open == 0 ? "SQL> " : String.format("%3d  ", open + 1));
            String line = input.readLine();
            if (line == null) {
                ctx.writeln("");
                executor.finish();
                break;
            }
            executor.addLine(line);
        }
        return ctx.getExitCode();
    }

    /** Hands the context on to the MCP server of the mcp extension, found on the class path. */
    private static int serveMcp(ScriptRunnerContext ctx, OutputStream stdout) {
        try {
            Class.forName("oracle.dbtools.mcp.container.McpContainer")
                    .getMethod("serve", ScriptRunnerContext.class, InputStream.class, OutputStream.class)
                    .invoke(null, ctx, System.in, stdout);
            return 0;
        } catch (ReflectiveOperationException e) {
            System.err.println("MCP server not available: " + (e.getCause() != null ? e.getCause() : e));
            return 1;
        }
    }
}
