/*
 * Saves the session's settings as a script. It asks every setting in the Settings service for a
 * StoreCapability, has its formatter write the current value as text, and writes the collected
 * lines to the named file, which the executor's resolve places from the name. Settings without the
 * capability are skipped, and lines follow the map's iteration order.
 */
package oracle.dbtools.raptor.newscriptrunner.commands;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.sql.Connection;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import oracle.dbtools.raptor.newscriptrunner.CommandListener;
import oracle.dbtools.raptor.newscriptrunner.IHelp;
import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.ScriptExecutor;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.commands.settings.SettingPath;
import oracle.dbtools.raptor.newscriptrunner.commands.settings.Settings;
import oracle.dbtools.raptor.newscriptrunner.commands.settings.SettingsContext;
import oracle.dbtools.raptor.newscriptrunner.commands.settings.capabilities.StoreCapability;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Option;
import oracle.dbtools.raptor.newscriptrunner.util.parser.ParsedCommand;

/**
 * STORE SET file [APPEND]: writes each setting in its StoreCapability format (SET commands), so
 * that @file sets them again. The file is replaced unless APPEND is given.
 */
public class StoreCommand extends CommandListener implements IHelp {

    @Override
    public boolean handleEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
        List<String> words = ParsedCommand.tokenize(cmd.getSql());
        if (words.isEmpty() || !(words.get(0).equalsIgnoreCase("store") || words.get(0).equalsIgnoreCase("sto"))) {
            return false;
        }
        // STORE or STORE SET with no file, or any second word but SET, prints the usage text
        // instead of writing.
        if (words.size() < 3 || !words.get(1).equalsIgnoreCase("set")) {
            ctx.writeln(getDescription());
            return true;
        }
        Settings settings = ctx.getService(Settings.class);
        // The formatters get the connection, context and command of this call through the settings
        // context.
        SettingsContext settingsContext = SettingsContext.of(conn, ctx, cmd);
        StringBuilder text = new StringBuilder();
        for (Map.Entry<SettingPath, Option<?>> setting : settings.getAllSettings().entrySet()) {
            Optional<StoreCapability> store = setting.getValue().getCapability(StoreCapability.class);
            if (store.isPresent()) {
                String line = store.get().formatter().format(settingsContext, setting.getKey(), settings.getSettingValue(setting.getKey()));
                // A newline is added only when the formatter's line lacks one, so each setting
                // ends a line exactly once.
                text.append(line).append(line.endsWith("\n") ? "" : "\n");
            }
        }
        Path file = ScriptExecutor.resolve(ctx, null, words.get(2));
        // Only a fourth word of APPEND appends; any other fourth word, or none, replaces the file.
        boolean append = words.size() > 3 && words.get(3).equalsIgnoreCase("append");
        try {
            // CREATE makes a missing file. With TRUNCATE_EXISTING an existing file is emptied
            // first, and with APPEND the text goes on its end. With no storable setting the text
            // is empty, so a replaced file ends up empty.
            Files.write(file, text.toString().getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE,
                    append ? StandardOpenOption.APPEND : StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE);
            ctx.writeln(Messages.format("Store.wrote", file));
        } catch (IOException e) {
            ctx.writeln(Messages.format("Store.cannotWrite", file, e.getMessage()));
        }
        return true;
    }

    @Override
    public String getDescription() {
        return HelpMessages.getString("STORE_DESC");
    }

    @Override
    public Optional<String> getHelp(ScriptRunnerContext ctx, String flag) {
        return Optional.of(getDescription());
    }

    @Override
    public String getCommand() {
        return "store";
    }

    @Override
    public boolean isSqlPlus() {
        return true;
    }
}
