/*
 * Prints help from the executor's command registry. With no topic, it prints a line for each named
 * listener in registry order; with a topic, it prints the page of the first listener whose name
 * matches the word after HELP. A listener's name comes from IHelp.getCommand, or else from a
 * parsed command's type, and listeners with neither are left out.
 */
package oracle.dbtools.raptor.newscriptrunner.commands;

import java.sql.Connection;
import java.util.List;
import java.util.Optional;

import oracle.dbtools.raptor.newscriptrunner.CommandListener;
import oracle.dbtools.raptor.newscriptrunner.IHelp;
import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.ScriptExecutor;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.util.command.ParsedCommandListener;
import oracle.dbtools.raptor.newscriptrunner.util.parser.ParsedCommand;

/**
 * HELP lists the commands; HELP command [topic] prints the command's help page (IHelp.getHelp, or
 * the help pages of a parsed command such as SET and SHOW).
 */
public class HelpCommand extends CommandListener implements IHelp {

    @Override
    public boolean handleEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
        List<String> words = ParsedCommand.tokenize(cmd.getSql());
        if (words.isEmpty() || !words.get(0).equalsIgnoreCase("help")) {
            return false;
        }
        // The registry comes from the executor kept among the context's services, so HELP lists
        // the commands of the running executor.
        List<CommandListener> listeners = ctx.getService(ScriptExecutor.class).getRegistry().getListeners();
        if (words.size() == 1) {
            ctx.writeln(getDescription());
            for (CommandListener listener : listeners) {
                String name = commandName(listener);
                if (name != null) {
                    String description = listener.getDescription();
                    ctx.writeln("  " + name.toUpperCase() + (description == null ? "" : "\t" + description));
                }
            }
            return true;
        }
        // The topic is every word after HELP, but only the first of them picks the command: HELP
        // SET LINESIZE matches SET and passes "SET LINESIZE" on as the topic.
        String topic = String.join(" ", words.subList(1, words.size()));
        for (CommandListener listener : listeners) {
            String name = commandName(listener);
            boolean named = listener instanceof ParsedCommandListener
                    ? ((ParsedCommandListener) listener).getCommandType().isNamedBy(words.get(1))
                    : name != null && name.equalsIgnoreCase(words.get(1));
            if (named) {
                // A matched listener is always IHelp or a ParsedCommandListener, since a
                // non-parsed listener matches only when it has a name, so the cast holds. IHelp
                // wins when a listener is both, and an empty page prints the no-topic message.
                Optional<String> page = listener instanceof IHelp ? ((IHelp) listener).getHelp(ctx, topic)
                        : ((ParsedCommandListener) listener).getHelp(ctx, topic);
                ctx.writeln(page.orElse(Messages.format("Help.noTopic", topic)));
                return true;
            }
        }
        ctx.writeln(Messages.format("Help.noTopic", topic));
        return true;
    }

    /**
     * IHelp is checked first, so its name wins over the parsed command type's name.
     */
    private static String commandName(CommandListener listener) {
        if (listener instanceof IHelp) {
            return ((IHelp) listener).getCommand();
        }
        if (listener instanceof ParsedCommandListener) {
            return ((ParsedCommandListener) listener).getCommandType().getName();
        }
        return null;
    }

    @Override
    public String getDescription() {
        return HelpMessages.getString("HELP_DESC");
    }

    @Override
    public Optional<String> getHelp(ScriptRunnerContext ctx, String flag) {
        return Optional.of(getDescription());
    }

    @Override
    public String getCommand() {
        return "help";
    }

    @Override
    public boolean isSqlPlus() {
        return true;
    }
}
