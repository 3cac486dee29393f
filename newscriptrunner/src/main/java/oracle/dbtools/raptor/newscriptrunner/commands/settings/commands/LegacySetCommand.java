package oracle.dbtools.raptor.newscriptrunner.commands.settings.commands;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import oracle.dbtools.raptor.newscriptrunner.CommandListener;
import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.commands.settings.SettingMessages;
import oracle.dbtools.raptor.newscriptrunner.commands.settings.SettingPath;
import oracle.dbtools.raptor.newscriptrunner.commands.settings.Settings;
import oracle.dbtools.raptor.newscriptrunner.commands.settings.global.SetFeedBack;
import oracle.dbtools.raptor.newscriptrunner.util.parser.ParsedCommand;

/**
 * The older SET path, ahead of {@link SetCommand}: SET name value for a setting that has its own
 * listener (SET FEEDBACK {ON|OFF|ONLY|n} [SQL_ID]) goes to that listener, with the value in the
 * command's prop_file_string property. SET of a name that is no setting prints SETTING_NOT_FOUND.
 * Every other SET, and SET FEEDBACK followed by more pairs, is left to SetCommand.
 */
public class LegacySetCommand extends CommandListener {

    private static final String PROP_FILE_STRING = "prop_file_string";
    private static final String SQL_ID = "sql_id";

    private final Map<SettingPath, CommandListener> listeners = Map.of(SettingPath.of("feedback"), new SetFeedBack());

    @Override
    public boolean handleEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
        List<String> words = ParsedCommand.tokenize(cmd.getSql());
        if (words.size() < 2 || !words.get(0).equalsIgnoreCase("set")) {
            return false;
        }
        SettingPath path = SettingPath.of(words.get(1));
        Optional<SettingPath> canonical = ctx.getService(Settings.class).canonicalOf(path);
        if (canonical.isEmpty()) {
            ctx.writeln(SettingMessages.format("SETTING_NOT_FOUND", path));
            return true;
        }
        CommandListener listener = listeners.get(canonical.get());
        if (listener == null) {
            return false;
        }
        // SET FEEDBACK SQL_ID alone turns feedback on, with the SQL_ID.
        List<String> values = new ArrayList<>(words.subList(2, words.size()));
        boolean sqlId = !values.isEmpty() && values.get(values.size() - 1).equalsIgnoreCase(SQL_ID);
        if (sqlId) {
            values.remove(values.size() - 1);
        }
        if (values.size() > 1) {
            return false;
        }
        if (!values.isEmpty() || sqlId) {
            cmd.setProperty(PROP_FILE_STRING, values.isEmpty() ? "on" : String.join(" ", values));
        }
        return listener.handleEvent(conn, ctx, cmd);
    }
}
