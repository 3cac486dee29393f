package oracle.dbtools.raptor.newscriptrunner;

import java.util.Optional;

/**
 * A command that has a help page: HELP <command> prints getHelp.
 */
public interface IHelp {

    Optional<String> getHelp(ScriptRunnerContext ctx, String flag);

    String getCommand();

    boolean isSqlPlus();
}
