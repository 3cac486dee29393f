package oracle.dbtools.raptor.newscriptrunner;

import java.sql.Connection;

/**
 * A command of the shell. The runner calls beginEvent of every listener before a command,
 * handleEvent of each in turn until one returns true, then endEvent of every listener.
 */
public abstract class CommandListener {

    /**
     * @return true when this listener took the command
     */
    public abstract boolean handleEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd);

    public void beginEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
    }

    public void endEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
    }

    public String getDescription() {
        return null;
    }

    /**
     * @return true when the command can only run on a connection
     */
    public boolean requiresDatabase(Connection conn, ScriptRunnerContext ctx) {
        return false;
    }
}
