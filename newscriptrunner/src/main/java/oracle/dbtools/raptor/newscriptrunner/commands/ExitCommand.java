/*
 * Ends the session on EXIT or QUIT: it turns the optional word after the command into an exit code
 * and records it in the context, where the shell's prompt loop sees it through isExited and stops.
 */
package oracle.dbtools.raptor.newscriptrunner.commands;

import java.sql.Connection;
import java.util.List;
import java.util.Optional;

import oracle.dbtools.raptor.newscriptrunner.CommandListener;
import oracle.dbtools.raptor.newscriptrunner.IHelp;
import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.util.parser.ParsedCommand;

/**
 * EXIT [code] (or QUIT): stops the running scripts and the prompt; the shell ends with the code
 * (0, or FAILURE for 1).
 */
public class ExitCommand extends CommandListener implements IHelp {

    @Override
    public boolean handleEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
        List<String> words = ParsedCommand.tokenize(cmd.getSql());
        // Any other first word returns false, leaving the command unhandled here.
        if (words.isEmpty() || !(words.get(0).equalsIgnoreCase("exit") || words.get(0).equalsIgnoreCase("quit"))) {
            return false;
        }
        int code = 0;
        if (words.size() > 1) {
            String arg = words.get(1);
            if (arg.equalsIgnoreCase("failure")) {
                code = 1;
            } else if (!arg.equalsIgnoreCase("success")) {
                try {
                    code = Integer.parseInt(arg);
                } catch (NumberFormatException e) {
                    // A non-number, or a number beyond int range, prints this and returns without
                    // calling exit, so the session goes on.
                    ctx.writeln("EXIT takes SUCCESS, FAILURE or a number, not " + arg);
                    return true;
                }
            }
        }
        ctx.exit(code);
        return true;
    }

    @Override
    public String getDescription() {
        return HelpMessages.getString("EXIT_DESC");
    }

    @Override
    public Optional<String> getHelp(ScriptRunnerContext ctx, String flag) {
        return Optional.of(getDescription());
    }

    @Override
    public String getCommand() {
        return "exit";
    }

    @Override
    public boolean isSqlPlus() {
        return true;
    }
}
