/*
 * Handles DISCONNECT and its abbreviations. The static disconnect is shared with ConnectCommand,
 * which calls it before installing a new connection.
 */
package oracle.dbtools.raptor.newscriptrunner.commands.connect;

import java.sql.Connection;

import oracle.dbtools.db.ConnectionStoreBridge;
import oracle.dbtools.raptor.newscriptrunner.CommandListener;
import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;

/**
 * DISC[ONNECT]: closes the session's connections; the session stays, unconnected.
 */
public class DisconnectCommand extends CommandListener {

    @Override
    public boolean handleEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
        // One trailing semicolon is stripped, so "DISCON;" becomes "discon" and matches. Anything
        // shorter than "disc", or longer than "disconnect", is not handled.
        if (!cmd.getLoweredTrimmedSQL().replaceAll(";$", "").matches("disc(o|on|onn|onne|onnec|onnect)?")) {
            return false;
        }
        disconnect(ctx);
        ctx.writeln("Disconnected.");
        return true;
    }

    /** Closes the session's connections and forgets them. */
    static void disconnect(ScriptRunnerContext ctx) {
        // Closes everything the bridge holds, then clears the context's connections, name and
        // ConnectionContext.
        ConnectionStoreBridge.getBridge(ctx).closeAll();
        ctx.setCurrentConnection(null);
        ctx.setBaseConnection(null);
        ctx.putProperty("cli.conn.name", null);
        ConnectionContext.of(ctx).clear();
    }
}
