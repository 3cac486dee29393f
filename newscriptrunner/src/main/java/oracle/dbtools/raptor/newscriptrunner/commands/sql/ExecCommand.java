package oracle.dbtools.raptor.newscriptrunner.commands.sql;

import java.sql.Connection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.dbtools.raptor.newscriptrunner.CommandListener;
import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;

/**
 * EXEC[UTE] statement: runs the one PL/SQL statement as a block (BEGIN statement; END;), such as
 * EXEC :name := value, which sets a bind variable.
 */
public class ExecCommand extends CommandListener {

    private static final Pattern FORM = Pattern.compile("(?is)exec(?:u|ut|ute)?\\s+(.*?)[\\s;]*");

    @Override
    public boolean handleEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
        Matcher m = FORM.matcher(cmd.getSql().trim());
        if (!m.matches()) {
            return false;
        }
        SqlExecution.run(ctx, ctx.getCurrentConnection(), "begin " + m.group(1) + "; end;");
        return true;
    }
}
