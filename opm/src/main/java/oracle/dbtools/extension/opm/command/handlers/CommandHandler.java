/*
 * Static dispatch layer between OPMCommand and the per-subcommand classes. Each method builds a
 * fresh command object from the connection, context and parsed command, then runs it right away.
 * Nothing is kept between calls, so the class holds no state of its own.
 */
package oracle.dbtools.extension.opm.command.handlers;

import java.sql.Connection;

import oracle.dbtools.extension.opm.command.interfaces.CommandInterface;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.util.parser.ParsedCommand;

/**
 * Contains handler for each of the OPM command options.
 */
public class CommandHandler {

    // utility class
    private CommandHandler() {
    }

    public static void opmSearchCommand(Connection conn, ScriptRunnerContext ctx, ParsedCommand parsedCommand) {
        // A new instance per call keeps one command's captured connection and context out of later
        // commands.
        CommandInterface opmSearchCommand = new OPMSearchCommand(conn, ctx, parsedCommand);
        opmSearchCommand.run();
    }

    public static void opmListCommand(Connection conn, ScriptRunnerContext ctx, ParsedCommand parsedCommand) {
        CommandInterface opmListCommand = new OPMListCommand(conn, ctx, parsedCommand);
        opmListCommand.run();
    }

    public static void opmInstallCommand(Connection conn, ScriptRunnerContext ctx, ParsedCommand parsedCommand) {
        CommandInterface opmInstallCommand = new OPMInstallCommand(conn, ctx, parsedCommand);
        opmInstallCommand.run();
    }

}
