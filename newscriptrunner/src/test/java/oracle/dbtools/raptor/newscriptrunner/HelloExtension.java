/*
 * Adds one test command to the shell. getCommandListeners hands over HelloCommand, whose
 * createType declares the HELLO WORLD grammar and whose handleEvent prints the greeting.
 */
package oracle.dbtools.raptor.newscriptrunner;

import java.sql.Connection;
import java.util.List;

import oracle.dbtools.extension.MultiCommandSQLCLService;
import oracle.dbtools.raptor.newscriptrunner.util.command.ParsedCommandListener;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Factory;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Id;
import oracle.dbtools.raptor.newscriptrunner.util.parser.ParsedCommand;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Type;

/** A test extension, found through ServiceLoader: HELLO WORLD -name X [-loud]. */
public class HelloExtension implements MultiCommandSQLCLService {

    /**
     * Ids shared by the grammar in createType and the lookups in handleEvent.
     */
    enum Symbol implements Id { HELLO, WORLD, NAME, LOUD }

    public static class HelloCommand extends ParsedCommandListener {
        @Override
        protected boolean handleEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd, ParsedCommand parsed) {
            String name = parsed.getOptionValue(Symbol.NAME);
            // Prints the matched type's name and the -name value, upper-cased under -loud;
            // ShellTest expects "world ANN" for "hello w -name ann -loud".
            ctx.writeln(parsed.getType().getName() + " " + (parsed.isFlagSet(Symbol.LOUD) ? name.toUpperCase() : name));
            return true;
        }

        @Override
        protected Type createType() {
            // WORLD, abbreviated w, sits under the base word HELLO. Because -name is required,
            // "hello world" alone is reported as missing it. -loud is a flag that defaults to
            // false.
            return Factory.type(Symbol.HELLO).base().add(Factory.type(Symbol.WORLD).abbrevs("w")
                    .add(Factory.option(Symbol.NAME).required().build())
                    .add(Factory.option(Symbol.LOUD).flag().defaultValue(Boolean.FALSE).build()).build()).build();
        }

        @Override
        public String getDescription() {
            return "Says hello";
        }
    }

    @Override
    public List<Class<? extends CommandListener>> getCommandListeners() {
        return List.of(HelloCommand.class);
    }

    @Override
    public Class<? extends CommandListener> getCommandListener() {
        // The command comes through getCommandListeners, so no single listener is given here.
        return null;
    }

    @Override
    public String getExtensionName() {
        return "hello";
    }

    @Override
    public String getExtensionDescription() {
        return "Says hello";
    }

    @Override
    public String getExtensionVersion() {
        return "1";
    }
}
