/*
 * Turns @, @@ and START commands into a file name and hands it to the executor found among the
 * context's services, which runs the file. Words after the name are not passed on here.
 */
package oracle.dbtools.raptor.newscriptrunner.commands;

import java.io.IOException;
import java.sql.Connection;
import java.util.List;
import java.util.Optional;

import oracle.dbtools.raptor.newscriptrunner.CommandListener;
import oracle.dbtools.raptor.newscriptrunner.IHelp;
import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.ScriptExecutor;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.util.parser.ParsedCommand;

/**
 * @file, @@file (relative to the running script) and START file: runs the file's commands
 * through the context's executor.
 */
public class RunScriptCommand extends CommandListener implements IHelp {

    @Override
    public boolean handleEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
        List<String> words = ParsedCommand.tokenize(cmd.getSql());
        if (words.isEmpty()) {
            return false;
        }
        String first = words.get(0);
        // This is checked before stripping because @@ also starts with @: @@a.sql gives a.sql with
        // nested true, and @a.sql gives a.sql with nested false.
        boolean nested = first.startsWith("@@");
        String name;
        if (first.startsWith("@")) {
            name = first.substring(nested ? 2 : 1);
            // With a space after the sign, as in @ a.sql, the name is the next word.
            if (name.isEmpty() && words.size() > 1) {
                name = words.get(1);
            }
        } else if ((first.equalsIgnoreCase("start") || first.equalsIgnoreCase("sta")) && words.size() > 1) {
            name = words.get(1);
        } else {
            return false;
        }
        ScriptExecutor executor = ctx.getService(ScriptExecutor.class);
        try {
            executor.runFile(name, nested);
        } catch (IOException e) {
            // A file that can't be read prints the message with the name resolved by
            // ScriptExecutor.resolve with no base, and the method still returns true.
            ctx.writeln(Messages.format("RunScript.cannotOpen", ScriptExecutor.resolve(ctx, null, name)));
        }
        return true;
    }

    @Override
    public String getDescription() {
        return HelpMessages.getString("START_DESC");
    }

    @Override
    public Optional<String> getHelp(ScriptRunnerContext ctx, String flag) {
        return Optional.of(getDescription());
    }

    @Override
    public String getCommand() {
        return "start";
    }

    @Override
    public boolean isSqlPlus() {
        return true;
    }
}
