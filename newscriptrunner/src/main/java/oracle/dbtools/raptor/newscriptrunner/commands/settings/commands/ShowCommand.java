/*
 * Parses SHOW followed by one or more setting names and prints each value through the setting's
 * ShowCapability formatter. createType offers every registered setting that has a ShowCapability
 * as a choice. handleEvent resolves each parsed key first as a setting, then as a namespace, and
 * returns whether any key resolved. For a namespace, each showable member is printed on its own
 * line after its path and a colon. An error on one key is printed and the other keys are still
 * shown.
 */
package oracle.dbtools.raptor.newscriptrunner.commands.settings.commands;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.commands.HelpMessages;
import oracle.dbtools.raptor.newscriptrunner.commands.settings.NameSpace;
import oracle.dbtools.raptor.newscriptrunner.commands.settings.SettingPath;
import oracle.dbtools.raptor.newscriptrunner.commands.settings.Settings;
import oracle.dbtools.raptor.newscriptrunner.commands.settings.SettingsContext;
import oracle.dbtools.raptor.newscriptrunner.commands.settings.capabilities.Formatter;
import oracle.dbtools.raptor.newscriptrunner.commands.settings.capabilities.ShowCapability;
import oracle.dbtools.raptor.newscriptrunner.commands.settings.help.SettingHelpPageAssembler;
import oracle.dbtools.raptor.newscriptrunner.commands.settings.util.SettingPaths;
import oracle.dbtools.raptor.newscriptrunner.util.command.ParsedCommandListener;
import oracle.dbtools.raptor.newscriptrunner.util.help.HelpPages;
import oracle.dbtools.raptor.newscriptrunner.util.help.HelpPagesBuilder;
import oracle.dbtools.raptor.newscriptrunner.util.parser.ExpressionBuilder;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Factory;
import oracle.dbtools.raptor.newscriptrunner.util.parser.GrammarBuilder;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Option;
import oracle.dbtools.raptor.newscriptrunner.util.parser.ParsedCommand;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Type;
import oracle.dbtools.raptor.newscriptrunner.util.parser.TypeBuilder;
import oracle.dbtools.raptor.newscriptrunner.util.parser.VarBuilder;

public class ShowCommand extends ParsedCommandListener {
    @Override
    public boolean handleEvent(final Connection conn, final ScriptRunnerContext ctx, final ISQLCommand cmd) {
        // To see if cmd matches
        if (!matches(cmd)) {
            return false;
        }
        // Parse it and return if it fails
        final List<String> errors = new ArrayList<>();
        // Parse errors go into a local list; an empty result returns false before anything is
        // printed.
        final Optional<ParsedCommand> optParsedCommand = parseCommand(conn, ctx, cmd, errors::add);
        if (optParsedCommand.isEmpty()) {
            return false;
        }

        final ParsedCommand parsedCommand = optParsedCommand.get();
        loadParams(ctx, parsedCommand);

        return handleEvent(conn, ctx, cmd, parsedCommand);
    }

    @Override
    protected boolean handleEvent(final Connection conn, final ScriptRunnerContext ctx, final ISQLCommand cmd, final ParsedCommand parsedCommand) {
        // The grammar value is read as the list of typed setting names; a null or empty list
        // returns false with no output.
        List<String> settingKeys = (List<String>) parsedCommand.getGrammarValue();
        if (settingKeys == null || settingKeys.isEmpty()) {
            return false;
        }
        Settings settings = ctx.getService(Settings.class);
        SettingsContext settingsContext = SettingsContext.of(conn, ctx, cmd);
        // Becomes true once any key resolves to a setting or a namespace; a key that matches
        // neither prints nothing and leaves it unchanged.
        boolean isMigrated = false;
        for (String key : settingKeys) {
            // Each key has its own try, so a failure on one key prints its message and the loop
            // goes on with the next.
            try {
                SettingPath path = SettingPath.of(key);
                Optional<Option<?>> settingOpt = settings.getSetting(path);
                if (settingOpt.isPresent()) {
                    isMigrated = true;
                    Option<?> setting = settingOpt.get();
                    // The formatter gets the setting's own path, not the alias typed.
                    path = settings.canonicalOf(path).orElse(path);
                    handleShowSetting(settingsContext, path, setting);
                } else {
                    // The namespace lookup uses the raw key string, not the parsed path.
                    Optional<NameSpace> nameSpaceOpt = settings.getNameSpace(key);
                    if (nameSpaceOpt.isPresent()) {
                        isMigrated = true;
                        NameSpace nameSpace = nameSpaceOpt.get();
                        // Each setting of the namespace that can be shown is printed after its
                        // path and a colon.
                        for (Option<?> setting : nameSpace.getSettings().values()) {
                            if (setting.getCapability(ShowCapability.class).isEmpty()) {
                                continue;
                            }
                            SettingPath p = SettingPath.of(nameSpace.getName(), setting.getName());
                            // write adds no newline, so the value that handleShowSetting prints
                            // with writeln ends up on the same line.
                            ctx.write(p + ": ");
                            handleShowSetting(settingsContext, p, setting);
                        }
                    }
                }
            } catch (RuntimeException e) {
                ctx.writeln(e.getMessage());
            }
        }
        // False only when no key resolved; a resolved setting that has no ShowCapability still
        // counts.
        return isMigrated;
    }

    /**
     * Reads the current value by path and prints the formatter's result on one line; with the
     * default formatter the text is String.valueOf, so a null value prints as null.
     */
    private void handleShowSetting(SettingsContext settingsContext, SettingPath path, Option<?> setting) {
        ScriptRunnerContext context = settingsContext.getScriptRunnerContext();
        Settings settings = context.getService(Settings.class);

        Object currentValue = settings.getSettingValue(path);
        Optional<ShowCapability> showCapabilityOpt = setting.getCapability(ShowCapability.class);
        // A setting without a ShowCapability prints nothing, though its value was already read
        // above.
        if (showCapabilityOpt.isEmpty()) {
            return;
        }
        ShowCapability showCapability = showCapabilityOpt.get();
        Formatter formatter = showCapability.formatter();
        String formatted = formatter.format(settingsContext, path, currentValue);
        context.writeln(formatted);
    }

    @Override
    protected Type createType() {
        // The grammar reflects the settings of the current context at the time this runs.
        ScriptRunnerContext context = ScriptRunnerContext.getCurrentContext();

        Settings service = context.getService(Settings.class);

        List<ExpressionBuilder> showVars = new LinkedList<>();
        // Settings come from getAllSettings with no restriction-level check; only the presence of
        // a ShowCapability decides.
        for (Map.Entry<SettingPath, Option<?>> settingEntry : service.getAllSettings().entrySet()) {
            if (settingEntry.getValue().getCapability(ShowCapability.class).isPresent()) {
                String path = SettingPaths.normalize(settingEntry.getKey()).fullPath();
                // Each name is the normalized full path of the setting, so the keys handleEvent
                // receives can be looked up again by SettingPath.of.
                VarBuilder varBuilder = Factory.var(path).helpId();
                showVars.add(varBuilder);
            }
        }
        // START_RULE accepts one or more of the setting names, giving the List of keys that
        // handleEvent reads.
        GrammarBuilder grammarBuilder = Factory.grammar()
                .dataType(List.class)
                .add(Factory.rule(SettingOptions.of("START_RULE"))
                        .eq(Factory.plus(Factory.choice(showVars.toArray(ExpressionBuilder[]::new)))));

        final TypeBuilder showCommand = Factory.type(SettingOptions.of("show"));


        return showCommand
                .set(grammarBuilder.build())
                .build();
    }

    @Override
    protected HelpPages createHelpPages(final ScriptRunnerContext ctx, final Type type) {
        // The line size comes from a context property; a value that is not an integer string
        // throws NumberFormatException, and a missing one throws NullPointerException from
        // toString.
        final int lineSize = Integer.parseInt(ctx.getProperty("script.runner.setlinesize").toString());
        final HelpPagesBuilder helpPages = new HelpPagesBuilder(ctx.getEnvironment())
                .lineSize(lineSize)
                .enableColorCode(ctx.isCommandLine())
                .addHelpContainerFor(this)
                .addPages(new SettingHelpPageAssembler(type, ctx));

        return helpPages.build();
    }

    @Override
    public String getDescription() {
        // The description text is looked up by message key.
        return HelpMessages.getString("SHOW_DESC");
    }
}
