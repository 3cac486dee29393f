package oracle.dbtools.extension.opm.command.handlers;

import java.sql.Connection;

import oracle.dbtools.extension.opm.command.interfaces.CommandInterface;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.util.parser.ParsedCommand;

/**
 * Handles the OPM install option.
 */
public class OPMInstallCommand implements CommandInterface {

	private final ParsedCommand parsedCommand;
	private final ScriptRunnerContext context;
	private final Connection connection;

	/**
	 * Holds the connection, context and parsed command of one invocation. CommandHandler creates a
	 * new instance for each call.
	 */
	public OPMInstallCommand(Connection connection, ScriptRunnerContext context, ParsedCommand parsedCommand) {
		this.parsedCommand = parsedCommand;
		this.context = context;
		this.connection = connection;
	}

	@Override
	public void run() {
		// Output goes through the script runner context, so it follows that context's output
		// target.
		context.write("INSTALL");
	}
}
