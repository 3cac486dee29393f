package oracle.dbtools.extension.opm.command.handlers;

import java.sql.Connection;
import java.util.stream.Collectors;

import oracle.dbtools.extension.opm.command.interfaces.CommandInterface;
import oracle.dbtools.extension.opm.command.registry.ArtifactRegistry;
import oracle.dbtools.extension.opm.command.registry.RegistryEntry;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.util.parser.ParsedCommand;

/**
 * Handler for the search subcommand, created anew for each call by
 * CommandHandler.opmSearchCommand.
 */
public class OPMSearchCommand implements CommandInterface {

	private final ParsedCommand parsedCommand;
	private final ScriptRunnerContext context;
	private final Connection connection;

	public OPMSearchCommand(Connection connection, ScriptRunnerContext context, ParsedCommand parsedCommand) {
		this.parsedCommand = parsedCommand;
		this.context = context;
		this.connection = connection;
	}

	@Override
	public void run() {
		// Writes through the script runner context, so output follows that context's output
		// target.
		// The grammar has no option for the query: it is the words after "opm search".
		String query = parsedCommand.getTokens().stream().skip(2).map(t -> t.getValue())
				.collect(Collectors.joining(" "));
		try {
			for (RegistryEntry entry : ArtifactRegistry.load().search(query)) {
				context.writeln(entry.getId() + "\t" + entry.getName() + "\t" + entry.getDescription());
			}
		} catch (IllegalStateException e) {
			context.writeln(e.getMessage());
		}
	}

}
