/*
 * Builds the ordered list of listeners that ScriptExecutor offers each command to. Order matters
 * because the first listener whose handleEvent returns true takes the command. Built-ins go first
 * and extensions after, so a built-in that takes a command is asked before any extension.
 * Extension loading is tolerant: a failing provider or service is logged and skipped.
 */
package oracle.dbtools.raptor.newscriptrunner;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.dbtools.extension.MultiCommandSQLCLService;
import oracle.dbtools.extension.SQLCLService;
import oracle.dbtools.raptor.newscriptrunner.commands.ExitCommand;
import oracle.dbtools.raptor.newscriptrunner.commands.HelpCommand;
import oracle.dbtools.raptor.newscriptrunner.commands.RunScriptCommand;
import oracle.dbtools.raptor.newscriptrunner.commands.StoreCommand;
import oracle.dbtools.raptor.newscriptrunner.commands.settings.commands.LegacySetCommand;
import oracle.dbtools.raptor.newscriptrunner.commands.settings.commands.SetCommand;
import oracle.dbtools.raptor.newscriptrunner.commands.settings.commands.ShowCommand;
import oracle.dbtools.raptor.newscriptrunner.commands.sql.SqlCommands;

/**
 * The ordered list of the shell's command listeners: the built-in commands, then the listeners
 * of every enabled extension found through ServiceLoader.
 */
public class CommandRegistry {

    /**
     * The executor iterates over the list, and a copy-on-write list lets a listener be added while
     * a loop over the list is running.
     */
    private final List<CommandListener> listeners = new CopyOnWriteArrayList<>();

    /** The built-in commands and every enabled extension's. */
    public static CommandRegistry standard() {
        return new CommandRegistry().registerBuiltIns().registerExtensions();
    }

    /** Adds the built-in commands; the older SET path (SET FEEDBACK) comes before SET. */
    public CommandRegistry registerBuiltIns() {
        // LegacySetCommand comes before SetCommand so that the older SET forms are offered to it
        // first.
        add(new LegacySetCommand());
        add(new SetCommand());
        add(new ShowCommand());
        add(new HelpCommand());
        add(new StoreCommand());
        add(new RunScriptCommand());
        add(new ExitCommand());
        SqlCommands.register(this);
        return this;
    }

    /**
     * Adds the listeners of every enabled SQLCLService (for a MultiCommandSQLCLService, each of
     * getCommandListeners).
     */
    public CommandRegistry registerExtensions() {
        // Services are keyed by their class, so a service found under both interfaces is kept
        // once, in the order first found.
        Map<Class<?>, SQLCLService> services = new LinkedHashMap<>();
        for (Class<? extends SQLCLService> type : List.of(SQLCLService.class, MultiCommandSQLCLService.class)) {
            try {
                // A ServiceConfigurationError ends loading for that interface only; services
                // already found are kept, and the other interface is still tried.
                for (SQLCLService service : ServiceLoader.load(type)) {
                    services.putIfAbsent(service.getClass(), service);
                }
            } catch (java.util.ServiceConfigurationError e) {
                Logger.getLogger(getClass().getName()).log(Level.WARNING, e.getMessage(), e);
            }
        }
        for (SQLCLService service : services.values()) {
            try {
                if (!service.isEnabled()) {
                    continue;
                }
                // A single listener is wrapped in a list so that both kinds of service take the
                // same path.
                List<Class<? extends CommandListener>> types = service instanceof MultiCommandSQLCLService
                        ? ((MultiCommandSQLCLService) service).getCommandListeners()
                        : Collections.singletonList(service.getCommandListener());
                for (Class<? extends CommandListener> type : types) {
                    if (type == null) {
                        continue;
                    }
                    // A service that is itself a listener of that type is added as it is, with its
                    // own state; otherwise a new instance is made through the no-argument
                    // constructor.
                    add(type.isInstance(service) ? type.cast(service) : type.getDeclaredConstructor().newInstance());
                }
            } catch (ReflectiveOperationException | RuntimeException e) {
                // A failure ends only this service; any of its listeners added before the failure
                // stay in the list.
                Logger.getLogger(getClass().getName()).log(Level.WARNING, "Extension " + service.getClass().getName() + " not loaded", e);
            }
        }
        return this;
    }

    /** Adds a listener after the others. */
    public CommandRegistry add(CommandListener listener) {
        listeners.add(listener);
        return this;
    }

    public List<CommandListener> getListeners() {
        // The view is read-only but live, so a caller holding it also sees later additions.
        return Collections.unmodifiableList(listeners);
    }
}
