package oracle.dbtools.raptor.newscriptrunner.commands.settings.capabilities;

import oracle.dbtools.raptor.newscriptrunner.commands.settings.SettingsContext;

/**
 * The base type representing a command or a behavior of a setting.
 * A setting is a token recognized by the command parser. For example, 'set autocommit on' is a command Set with setting Autocommit.
 * <p>
 * Every option has a set of capabilities to be served, e.g., a command Set needs to
 * change the setting value; a command Show needs to display the setting value.
 */
public interface Capability {
    /**
     * Callback for one capability event. When a HANDLE_EVENT handler returns false, SetCommand
     * restores the setting's previous value.
     */
    @FunctionalInterface
    interface Handler<T> {
        /**
         * Handle the command.
         *
         * @param settingsContext app context
         * @param value the value the event is about, or null for watcher events
         * @return true if success, false if failure
         */
        boolean handle(SettingsContext settingsContext, T value);
    }
}
