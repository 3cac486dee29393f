package oracle.dbtools.raptor.newscriptrunner.commands.sql;

import oracle.dbtools.raptor.newscriptrunner.CommandRegistry;
import oracle.dbtools.raptor.newscriptrunner.ScriptExecutor;
import oracle.dbtools.raptor.newscriptrunner.commands.CdCommand;
import oracle.dbtools.raptor.newscriptrunner.commands.connect.ConnectCommand;
import oracle.dbtools.raptor.newscriptrunner.commands.connect.DisconnectCommand;

/**
 * The connection and SQL commands of the shell: CONNECT, DISCONNECT, CD, VAR, EXEC, and the SQL
 * statements and PL/SQL blocks that no command takes, run on the current connection.
 */
public final class SqlCommands {

    private SqlCommands() {
    }

    public static CommandRegistry register(CommandRegistry registry) {
        ScriptExecutor.setDefaultFallback((conn, ctx, cmd) -> SqlExecution.run(ctx, conn, cmd.getSql()));
        return registry.add(new ConnectCommand()).add(new DisconnectCommand()).add(new CdCommand())
                .add(new VarCommand()).add(new ExecCommand());
    }
}
