package oracle.dbtools.raptor.newscriptrunner.util.command;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.function.Consumer;

import oracle.dbtools.raptor.newscriptrunner.CommandListener;
import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.util.help.AbstractPageAssembler;
import oracle.dbtools.raptor.newscriptrunner.util.help.HelpPages;
import oracle.dbtools.raptor.newscriptrunner.util.help.HelpPagesBuilder;
import oracle.dbtools.raptor.newscriptrunner.util.help.HelpStrings;
import oracle.dbtools.raptor.newscriptrunner.util.help.PageAssembler;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Option;
import oracle.dbtools.raptor.newscriptrunner.util.parser.ParsedCommand;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Type;

/**
 * A command whose words are parsed against the {@link Type} it creates: the command is its type's
 * name or one of its abbreviations, followed by sub-commands, options and grammar words.
 */
public abstract class ParsedCommandListener extends CommandListener {

    /**
     * Takes the command when its first word names the type: parses it (printing the errors when it
     * does not parse), loads its parameters, then hands it to the 4-argument handleEvent.
     */
    @Override
    public boolean handleEvent(final Connection conn, final ScriptRunnerContext ctx, final ISQLCommand cmd) {
        if (!matches(cmd)) {
            return false;
        }
        final List<String> errors = new ArrayList<>();
        final Optional<ParsedCommand> parsedCommand = parseCommand(conn, ctx, cmd, errors::add);
        if (parsedCommand.isEmpty()) {
            errors.forEach(ctx::writeln);
            return true;
        }
        loadParams(ctx, parsedCommand.get());
        return handleEvent(conn, ctx, cmd, parsedCommand.get());
    }

    protected abstract boolean handleEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd, ParsedCommand parsedCommand);

    protected abstract Type createType();

    /**
     * @return true when the whole first word of the command is the type's name or abbreviation,
     *     in any case
     */
    protected boolean matches(final ISQLCommand cmd) {
        List<String> words = ParsedCommand.tokenize(cmd.getSql());
        return !words.isEmpty() && createType().isNamedBy(words.get(0));
    }

    /**
     * @param errors receives the reasons when the command does not parse
     * @return the parsed command, or empty when it does not parse
     */
    protected Optional<ParsedCommand> parseCommand(final Connection conn, final ScriptRunnerContext ctx, final ISQLCommand cmd,
            final Consumer<String> errors) {
        try {
            return Optional.of(ParsedCommand.parse(createType(), cmd.getSql()));
        } catch (IllegalArgumentException e) {
            errors.accept(e.getMessage());
            return Optional.empty();
        }
    }

    /** Hook run with each parsed command before it is handled; nothing to load by default. */
    protected void loadParams(final ScriptRunnerContext ctx, final ParsedCommand parsedCommand) {
    }

    /** The command's help pages: its description, then its usage. */
    protected HelpPages createHelpPages(final ScriptRunnerContext ctx, final Type type) {
        final Object lineSize = ctx.getProperty("script.runner.setlinesize");
        return new HelpPagesBuilder(ctx.getEnvironment())
                .lineSize(lineSize == null ? 80 : Integer.parseInt(lineSize.toString()))
                .enableColorCode(ctx.isCommandLine())
                .addHelpContainerFor(this)
                .addPages(List.<PageAssembler>of(new UsagePage(type)))
                .build();
    }

    /** The type the command is parsed against: its name is the command's first word. */
    public Type getCommandType() {
        return createType();
    }

    /**
     * The help page named by flag: the words after HELP, such as "set feedback".
     */
    public Optional<String> getHelp(final ScriptRunnerContext ctx, final String flag) {
        return createHelpPages(ctx, createType()).get(flag);
    }

    /** The usage of a type: its name, sub-commands and options. */
    private static final class UsagePage extends AbstractPageAssembler {
        private final Type type;

        UsagePage(Type type) {
            this.type = type;
        }

        @Override
        protected String getRawPage(boolean alphaSort, Locale locale, HelpStrings helpStrings, List<String> moreHelpTopics) {
            StringBuilder page = new StringBuilder();
            usage(page, type.getName(), type);
            // The help text of the command and of each option, where its help id has one.
            helpStrings.get(type.getId().getHelpId()).ifPresent(text -> page.append("\n").append(text).append("\n"));
            for (Option<?> option : type.getOptions()) {
                helpStrings.get(option.getId().getHelpId()).ifPresent(text -> page.append("\n\t-").append(option.getName()).append(": ").append(text).append("\n"));
            }
            return page.toString();
        }

        private static void usage(StringBuilder page, String prefix, Type type) {
            if (type.isBase()) {
                for (Type sub : type.getTypes()) {
                    usage(page, prefix + " " + sub.getName(), sub);
                }
                return;
            }
            page.append("$").append(prefix.toUpperCase(Locale.ROOT)).append("$");
            for (Option<?> option : type.getOptions()) {
                String text = option.isFlag() ? "-" + option.getName() : "-" + option.getName() + " <" + option.getName() + ">";
                page.append(' ').append(option.isRequired() ? text : "[" + text + "]");
            }
            page.append("\n");
        }

        @Override
        public String getPagePath() {
            return type.getName() + "USAGE";
        }
    }
}
