/*
 * Parses a VAR line and records the name and type in the session's Binds, with spaces removed from
 * the type so that VARCHAR2 (30) is stored as VARCHAR2(30).
 */
package oracle.dbtools.raptor.newscriptrunner.commands.sql;

import java.sql.Connection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.dbtools.raptor.newscriptrunner.CommandListener;
import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;

/**
 * VAR[IABLE] name type: declares a bind variable (NUMBER, VARCHAR2(n), ...) that statements use
 * as :name.
 */
public class VarCommand extends CommandListener {

    /**
     * VAR with nothing after it leaves group 1 null, which is matched as empty text and prints the
     * usage line; the command is taken either way.
     */
    private static final Pattern FORM = Pattern.compile("(?is)var(?:i|ia|iab|iabl|iable)?(?:\\s+(.*))?");
    /**
     * Group 1 is the name, group 2 a type word with an optional parenthesised size; one trailing
     * ";" is allowed, so "x varchar2 (30);" gives x and "varchar2 (30)".
     */
    private static final Pattern DECLARATION = Pattern.compile("(?is)([\\w$#]+)\\s+(\\w+(?:\\s*\\(.*\\))?)\\s*;?");

    @Override
    public boolean handleEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
        Matcher m = FORM.matcher(cmd.getSql().trim());
        if (!m.matches()) {
            return false;
        }
        Matcher d = DECLARATION.matcher(m.group(1) == null ? "" : m.group(1).trim());
        if (d.matches()) {
            Binds.of(ctx).declare(d.group(1), d.group(2).replaceAll("\\s+", ""));
        } else {
            ctx.writeln("Usage: VAR[IABLE] name type");
        }
        return true;
    }
}
