package oracle.dbtools.extension.opm.command.handlers;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;

import oracle.dbtools.extension.opm.command.OPMMessages;
import oracle.dbtools.extension.opm.command.interfaces.CommandInterface;
import oracle.dbtools.extension.opm.command.registry.ArtifactRegistry;
import oracle.dbtools.extension.opm.command.registry.RegistryEntry;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.util.parser.ParsedCommand;
import oracle.dbtools.runner.SqlClCommandsRunner;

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
		// The grammar has no option for the id: it is the word after "opm install".
		String id = parsedCommand.getTokens().size() > 2 ? parsedCommand.getTokens().get(2).getValue() : null;
		try {
			ArtifactRegistry registry = ArtifactRegistry.load();
			RegistryEntry entry = registry.findById(id);
			URL bundle = entry == null ? null : registry.getBundleUrl(entry);
			if (bundle == null) {
				context.writeln(OPMMessages.format(OPMMessages.OPM_REGISTRY_NOT_FOUND, entry == null ? id : entry.getBundle()));
				return;
			}
			String script;
			try (InputStream in = bundle.openStream()) {
				script = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
			// The bundle runs on the current connection through the shell's own runner.
			context.write(SqlClCommandsRunner.builder().context(context).connection(connection).build().run(script));
		} catch (IOException e) {
			context.writeln(OPMMessages.format(OPMMessages.OPM_REGISTRY_FAILED_TO_LOAD, id, e.getMessage()));
		} catch (IllegalStateException e) {
			context.writeln(e.getMessage());
		}
	}
}
