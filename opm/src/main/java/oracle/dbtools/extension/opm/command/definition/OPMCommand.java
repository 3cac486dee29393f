/*
 * Parses an opm command line and routes each recognised subcommand to its static handler in
 * CommandHandler. createType supplies the grammar built by OPMType, and handleEvent compares the
 * parsed type's id with OPMSymbols constants by identity, which is enough because enum constants
 * are singletons.
 */
package oracle.dbtools.extension.opm.command.definition;

import java.sql.Connection;

import oracle.dbtools.extension.opm.command.OPMMessages;
import oracle.dbtools.extension.opm.command.handlers.CommandHandler;
import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.util.command.ParsedCommandListener;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Id;
import oracle.dbtools.raptor.newscriptrunner.util.parser.ParsedCommand;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Type;

public class OPMCommand extends ParsedCommandListener {

    @Override
    protected boolean handleEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd,
            ParsedCommand parsedCommand) {
        boolean alreadyHandled = false;
        Id command = parsedCommand.getType().getId();

        // Only SEARCH, LIST and INSTALL have handlers, and each branch marks the command as
        // handled after its handler returns.
        if (OPMSymbols.SEARCH == command) {
            CommandHandler.opmSearchCommand(conn, ctx, parsedCommand);
            alreadyHandled = true;
        } else if (OPMSymbols.LIST == command) {
            CommandHandler.opmListCommand(conn, ctx, parsedCommand);
            alreadyHandled = true;
        } else if (OPMSymbols.INSTALL == command) {
            CommandHandler.opmInstallCommand(conn, ctx, parsedCommand);
            alreadyHandled = true;
        } else {
            // The bare OPM symbol and any other id end up here, so the command is reported as not
            // handled.
            alreadyHandled = false; // unknown subcommand
        }

        return alreadyHandled; // true = handled, false = not handled
    }

    @Override
    protected Type createType() {
        return OPMType.createType();
    }

    @Override
    public String getDescription() {
        return OPMMessages.getString(OPMMessages.OPM_EXT_DESC);
    }

}
