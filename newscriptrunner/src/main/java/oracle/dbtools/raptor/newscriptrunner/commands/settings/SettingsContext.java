/*
 * Bundles the connection, the script runner context and the command for setting handlers and
 * formatters. The holder is immutable and built only through of.
 */
package oracle.dbtools.raptor.newscriptrunner.commands.settings;

import java.sql.Connection;

import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;

/**
 * What a setting's handlers and formatters see: the connection, the context and the command.
 */
public final class SettingsContext {

    private final Connection connection;
    private final ScriptRunnerContext scriptRunnerContext;
    private final ISQLCommand command;

    private SettingsContext(Connection connection, ScriptRunnerContext scriptRunnerContext, ISQLCommand command) {
        this.connection = connection;
        this.scriptRunnerContext = scriptRunnerContext;
        this.command = command;
    }

    /**
     * Stores the arguments as given, with no checks. A null connection or command comes back as
     * null from the getters.
     */
    public static SettingsContext of(Connection connection, ScriptRunnerContext ctx, ISQLCommand command) {
        return new SettingsContext(connection, ctx, command);
    }

    public Connection getConnection() {
        return connection;
    }

    public ScriptRunnerContext getScriptRunnerContext() {
        return scriptRunnerContext;
    }

    public ISQLCommand getCommand() {
        return command;
    }
}
