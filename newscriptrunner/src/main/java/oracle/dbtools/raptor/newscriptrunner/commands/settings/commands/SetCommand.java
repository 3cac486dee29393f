/*
 * Parses SET commands that name one or more settings with values, and applies them through the
 * Settings service, letting each setting's SetCapability handler react. createType builds the
 * grammar from every namespace setting that has a SetCapability and is not restricted at the
 * current level, so a parse yields a list of name/value pairs. The four-argument handleEvent
 * stores each value, then calls the setting's HANDLE_EVENT handler and restores the old value when
 * that handler returns false. Around each command, beginEvent and endEvent send begin/end events
 * to the settings this SET names and watcher events to every other setting whose listener
 * predicate is on.
 */
package oracle.dbtools.raptor.newscriptrunner.commands.settings.commands;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.commands.HelpMessages;
import oracle.dbtools.raptor.newscriptrunner.commands.settings.NameSpace;
import oracle.dbtools.raptor.newscriptrunner.commands.settings.SettingMessages;
import oracle.dbtools.raptor.newscriptrunner.commands.settings.SettingPath;
import oracle.dbtools.raptor.newscriptrunner.commands.settings.Settings;
import oracle.dbtools.raptor.newscriptrunner.commands.settings.SettingsContext;
import oracle.dbtools.raptor.newscriptrunner.commands.settings.capabilities.EventsHandler;
import oracle.dbtools.raptor.newscriptrunner.commands.settings.capabilities.SetCapability;
import oracle.dbtools.raptor.newscriptrunner.commands.settings.completer.BooleanCompleter;
import oracle.dbtools.raptor.newscriptrunner.commands.settings.help.SettingHelpPageAssembler;
import oracle.dbtools.raptor.newscriptrunner.commands.settings.util.SettingPathResolver;
import oracle.dbtools.raptor.newscriptrunner.commands.settings.util.SettingPaths;
import oracle.dbtools.raptor.newscriptrunner.util.command.ParsedCommandListener;
import oracle.dbtools.raptor.newscriptrunner.util.completer.SemanticCompleter;
import oracle.dbtools.raptor.newscriptrunner.util.help.HelpPages;
import oracle.dbtools.raptor.newscriptrunner.util.help.HelpPagesBuilder;
import oracle.dbtools.raptor.newscriptrunner.util.parser.ExpressionBuilder;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Factory;
import oracle.dbtools.raptor.newscriptrunner.util.parser.GrammarBuilder;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Option;
import oracle.dbtools.raptor.newscriptrunner.util.parser.ParsedCommand;
import oracle.dbtools.raptor.newscriptrunner.util.parser.RuleBuilder;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Type;
import oracle.dbtools.raptor.newscriptrunner.util.parser.TypeBuilder;
import oracle.dbtools.raptor.newscriptrunner.util.parser.WordBuilder;

public class SetCommand extends ParsedCommandListener {

    @Override
    public boolean handleEvent(final Connection conn, final ScriptRunnerContext ctx, final ISQLCommand cmd) {
        // To see if cmd matches
        if (!matches(cmd)) {
            return false;
        }
        // Parse it and return if it fails
        final List<String> errors = new ArrayList<>();
        // Parse errors go into a local list; an empty result returns false before any setting is
        // read or written.
        final Optional<ParsedCommand> optParsedCommand = parseCommand(conn, ctx, cmd, errors::add);
        if (optParsedCommand.isEmpty()) {
            return false;
        }

        final ParsedCommand parsedCommand = optParsedCommand.get();
        loadParams(ctx, parsedCommand);

        return handleEvent(conn, ctx, cmd, parsedCommand);
    }

    @Override
    public boolean handleEvent(final Connection conn, final ScriptRunnerContext ctx, final ISQLCommand cmd, final ParsedCommand parsedCommand) {
        try {
            // The grammar's data type is List, and each element is read as a pair of setting name
            // and parsed value; for a SET naming two settings the loop runs twice, once per pair,
            // in parse order.
            List<List<?>> parsedCommandGrammarValue = (List<List<?>>) parsedCommand.getGrammarValue();
            // One context is built per command and shared by every handler called for its pairs.
            SettingsContext settingsContext = SettingsContext.of(conn, ctx, cmd);
            for (List<?> element : parsedCommandGrammarValue) {
                String name = (String) element.get(0);
                Object value = element.get(1);
                if (name != null) {
                    Settings service = ctx.getService(Settings.class);
                    SettingPath settingPath = SettingPath.of(name);
                    Optional<Option<?>> settingOpt = service.getSetting(settingPath);
                    // A name that parsed but has no registered setting throws; the catch below
                    // prints the message, pairs before it keep their new values and pairs after it
                    // are not applied.
                    if (settingOpt.isEmpty()) {
                        throw new IllegalStateException(SettingMessages.format("SETTING_NOT_FOUND", settingPath));
                    }
                    Option<?> setting = settingOpt.get();
                    // The old value is read before the write so it can be put back; the new value
                    // is already stored when the handler runs, so a handler that reads the setting
                    // sees it. A setting with no SetCapability, no events handler or no
                    // HANDLE_EVENT entry keeps the new value without any check.
                    Object oldValue = service.getSettingValue(settingPath);
                    service.setValue(settingPath, value);
                    // Revert to the previous value when the handler rejects the new one
                    setting
                            .getCapability(SetCapability.class)
                            .flatMap(SetCapability::handler)
                            .flatMap(handler -> handler.get(EventsHandler.EventType.HANDLE_EVENT))
                            .ifPresent(handler -> {
                                if (!handler.handle(settingsContext, value)) {
                                    service.setValue(settingPath, oldValue);
                                }
                            });
                }
            }
        } catch (RuntimeException e) {
            // Any RuntimeException, from the lookup, the casts or a handler, is written to the
            // output instead of propagating.
            ctx.writeln(e.getMessage());
        }
        // Returns true even after an error, because by this point the command matched and parsed.
        return true;
    }

    @Override
    public void beginEvent(final Connection conn, final ScriptRunnerContext ctx, final ISQLCommand cmd) {
        // For this SET, BEGIN_EVENT goes to each named setting. For any command, BEGIN_WATCHER
        // goes to the other settings whose listener predicate is on.
        handleEvent(conn, ctx, cmd, EventsHandler.EventType.BEGIN_EVENT, EventsHandler.EventType.BEGIN_WATCHER);
    }

    @Override
    public void endEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
        handleEvent(conn, ctx, cmd, EventsHandler.EventType.END_EVENT, EventsHandler.EventType.END_WATCHER);
    }

    /**
     * For a matching SET, sends handlerEvent with the parsed value to each named setting. Then
     * sends watcherEvent with a null value through fireEvents to every setting not so named.
     * Parse failures and unknown names are skipped silently.
     */
    private void handleEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd, EventsHandler.EventType handlerEvent, EventsHandler.EventType watcherEvent) {
        // The context and the Settings service are resolved once and used for both the handler
        // phase and the watcher phase.
        SettingsContext settingsContext = SettingsContext.of(conn, ctx, cmd);
        Settings settings = ctx.getService(Settings.class);

        // Holds each setting this command names, so fireEvents skips it; such a setting gets
        // handlerEvent with its value instead of watcherEvent with null.
        List<Option<?>> excludedSettingsToRunTheirWatcher = new LinkedList<>();

        // A command that is not a SET, or does not parse, leaves the exclusion list empty, so the
        // watcher event still goes to every setting whose listener predicate is on.
        if (matches(cmd)) {
            final List<String> errors = new ArrayList<>();
            final Optional<ParsedCommand> parsedCommand = parseCommand(conn, ctx, cmd, errors::add);

            if (parsedCommand.isPresent()) {
                List<List<?>> parsedCommandGrammarValue = (List<List<?>>) parsedCommand.get().getGrammarValue();
                for (List<?> element : parsedCommandGrammarValue) {
                    String name = (String) element.get(0);
                    Object value = element.get(1);
                    SettingPath path = SettingPath.of(name);
                    // Unknown names are skipped here without a message, unlike in the
                    // four-argument handleEvent, which throws for them.
                    Option<?> setting = settings.getSetting(path).orElse(null);
                    if (setting != null) {
                        setting
                                .getCapability(SetCapability.class)
                                .flatMap(SetCapability::handler)
                                .flatMap(h -> h.get(handlerEvent))
                                .ifPresent(h -> h.handle(settingsContext, value));
                        // The setting is excluded even when it has no handler for handlerEvent, so
                        // it never gets the watcher event for a SET that names it.
                        excludedSettingsToRunTheirWatcher.add(setting);
                    }
                }
            }
        }
        // Runs whether or not the command matched, after every handlerEvent call has finished.
        fireEvents(settingsContext, watcherEvent, excludedSettingsToRunTheirWatcher);
    }

    /**
     * Walks every registered setting that has a SetCapability and is not excluded. isListenerOn is
     * false when no predicate was set, so only settings whose filter accepts the context receive
     * the event, always with a null value. Exclusion uses List.contains, so it depends on Option
     * equality.
     */
    private void fireEvents(SettingsContext settingsContext, EventsHandler.EventType eventType, List<Option<?>> excludedSettings) {
        settingsContext
                .getScriptRunnerContext()
                .getService(Settings.class)
                .getAllSettings()
                .values()
                .stream()
                .filter(s -> s.getCapability(SetCapability.class).isPresent())
                .filter(s -> !excludedSettings.contains(s))
                .forEach(s -> s
                        .getCapability(SetCapability.class)
                        .flatMap(SetCapability::handler)
                        .filter(handler -> handler.isListenerOn(settingsContext))
                        .flatMap(handler -> handler.get(eventType))
                        .ifPresent(h -> h.handle(settingsContext, null)));
    }

    @Override
    protected Type createType() {
        // The grammar reflects the settings and restriction level of the current context at the
        // time this runs.
        ScriptRunnerContext context = ScriptRunnerContext.getCurrentContext();

        final TypeBuilder typeBuilder = Factory.type(SettingOptions.of("SET"));

        // build grammar
        final Map<ExpressionBuilder, RuleBuilder> settingExpressions = new HashMap<>();

        final Settings service = context.getService(Settings.class);
        final SettingPathResolver settingsPathResolver = SettingPathResolver.from(service);

        // Walks namespaces rather than getAllSettings so each path can be built from the namespace
        // name and the option name.
        for (NameSpace nameSpace : service.getNameSpaces()) {
            String name = nameSpace.getName();
            Map<String, Option<?>> nsSettings = nameSpace.getSettings();
            for (Option<?> option : nsSettings.values()) {
                if (option.hasCapability(SetCapability.class)) {
                    // Options whose restriction level is restricted at the current level are left
                    // out of the grammar, so SET cannot parse them at all.
                    if (!context.getRestrictedLevel().isRestricted(option.getRestrictionLevel())) {
                        SettingPath path = SettingPaths.normalize(SettingPath.of(name, option.getName()));
                        // The word is the normalized full path, and each alias the resolver knows
                        // for that path is accepted as an abbreviation.
                        WordBuilder wordBuilder = Factory.word(path.fullPath()).helpId();

                        // Aliases names
                        wordBuilder.abbrevs(settingsPathResolver.aliasStringsOf(path).toArray(String[]::new));
                        ExpressionBuilder value;
                        // Both branches use the option's transformer to turn the typed text into
                        // the value; flags get boolean completion, other options their own
                        // semantic completers.
                        if (option.isFlag()) {
                            value = Factory.var(option.getName(), option.getTransformer()).completer(new BooleanCompleter());
                        } else {
                            value = Factory.var(option.getName(), option.getTransformer()).completer(option.getSemanticCompleters().toArray(new SemanticCompleter[0]));
                        }

                        // Each setting gets its own rule, keyed by its path, that matches the
                        // setting word followed by its value.
                        SettingOptions ruleId = SettingOptions.of(path.toString());
                        settingExpressions.put(Factory.ref(ruleId), Factory.rule(ruleId).flattened().helpId().eq(Factory.seq(wordBuilder, value)));
                    }
                }
            }
        }

        // The choice order follows HashMap iteration of the references, not the order in which
        // namespaces or options were visited.
        ExpressionBuilder choice = Factory.choice(settingExpressions.keySet().toArray(new ExpressionBuilder[0]));
        // SETTING_RULE accepts one or more setting/value pairs; each per-setting rule is added as
        // well so the references in the choice can be resolved.
        GrammarBuilder grammar = Factory.grammar()
                .dataType(List.class)
                .add(Factory.rule(SettingOptions.of("SETTING_RULE")).helpId().eq(Factory.plus(choice)));
        for (RuleBuilder rule : settingExpressions.values()) {
            grammar.add(rule);
        }
        typeBuilder.set(grammar
                .required()
                .build()
        );

        return typeBuilder.build();
    }

    @Override
    protected HelpPages createHelpPages(final ScriptRunnerContext ctx, final Type type) {
        // The line size comes from a context property; a value that is not an integer string
        // throws NumberFormatException, and a missing one throws NullPointerException from
        // toString.
        final int lineSize = Integer.parseInt(ctx.getProperty("script.runner.setlinesize").toString());
        // Color codes are enabled only when running from the command line; the pages are assembled
        // from the parsed type, so help lists the same settings as the grammar.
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
        return HelpMessages.getString("SET_DESC");
    }
}
