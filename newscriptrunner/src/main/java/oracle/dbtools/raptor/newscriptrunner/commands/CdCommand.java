package oracle.dbtools.raptor.newscriptrunner.commands;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.util.List;

import oracle.dbtools.common.utils.FileUtils;
import oracle.dbtools.raptor.newscriptrunner.CommandListener;
import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.util.parser.ParsedCommand;

/**
 * CD [folder]: sets the session's working folder (relative to the current one), from which
 * {@code @file} and {@code start file} are read; with no folder, prints it.
 */
public class CdCommand extends CommandListener {

    @Override
    public boolean handleEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
        List<String> words = ParsedCommand.tokenize(cmd.getSql());
        if (words.isEmpty() || !words.get(0).equalsIgnoreCase("cd")) {
            return false;
        }
        if (words.size() == 1) {
            ctx.writeln(FileUtils.getCWD(ctx));
            return true;
        }
        Path dir = FileUtils.resolve(ctx, String.join(" ", words.subList(1, words.size()))).toAbsolutePath();
        if (Files.isDirectory(dir)) {
            ctx.putProperty(FileUtils.CWD, dir.toString());
        } else {
            ctx.writeln("Directory " + dir + " does not exist");
        }
        return true;
    }
}
