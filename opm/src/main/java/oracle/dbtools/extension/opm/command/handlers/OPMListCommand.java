/*
 * Prints every registry entry, sorted by id, one per line as tab-separated id, name and
 * description, through the script runner context.
 */
package oracle.dbtools.extension.opm.command.handlers;

import java.sql.Connection;

import oracle.dbtools.extension.opm.command.interfaces.CommandInterface;
import oracle.dbtools.extension.opm.command.registry.ArtifactRegistry;
import oracle.dbtools.extension.opm.command.registry.RegistryEntry;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.util.parser.ParsedCommand;

public class OPMListCommand implements CommandInterface {

	private final ParsedCommand parsedCommand;
	private final ScriptRunnerContext context;
	private final Connection connection;

	public OPMListCommand(Connection connection, ScriptRunnerContext context, ParsedCommand parsedCommand) {
		this.parsedCommand = parsedCommand;
		this.context = context;
		this.connection = connection;
	}

	@Override
	public void run() {
		try {
			// The registry is loaded again on each run, and list() returns a new sorted list.
			for (RegistryEntry entry : ArtifactRegistry.load().list()) {
				context.writeln(entry.getId() + "\t" + entry.getName() + "\t" + entry.getDescription());
			}
		} catch (IllegalStateException e) {
			// Failures raised as IllegalStateException are shown as their message instead of
			// propagating to the shell.
			context.writeln(e.getMessage());
		}
	}
}
