package oracle.dbtools.raptor.newscriptrunner.commands.settings.capabilities;

import java.util.Optional;

/**
 * The setting is a command, allowing users to change the value of the setting.
 * e.g., all the set commands, SET AUTOCOMMIT, Set Sqlformat.
 */
public final class SetCapability implements Capability {
    /**
     * This is null when built through builder() without handler(). handler() then yields empty,
     * and SetCommand skips every event for the setting.
     */
    private final EventsHandler handler;

    private SetCapability(EventsHandler handler) {
        this.handler = handler;
    }

    public Optional<EventsHandler> handler() {
        return Optional.ofNullable(handler);
    }

    /**
     * Creates a default set capability with an empty events handler.
     *
     * @return a set capability without any event handlers.
     */
    public static SetCapability getDefault() {
        // An empty EventsHandler, unlike a null one, still answers isListenerOn, which returns
        // false because no predicate is set.
        return new SetCapability(EventsHandler.empty());
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private EventsHandler handler;

        private Builder() {}

        public Builder handler(EventsHandler handler) {
            this.handler = handler;
            return this;
        }

        public SetCapability build() {
            return new SetCapability(this.handler);
        }
    }
}
