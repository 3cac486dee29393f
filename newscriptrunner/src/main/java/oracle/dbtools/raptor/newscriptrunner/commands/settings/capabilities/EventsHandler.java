package oracle.dbtools.raptor.newscriptrunner.commands.settings.capabilities;

import java.util.EnumMap;
import java.util.Map;
import java.util.Optional;

import oracle.dbtools.raptor.newscriptrunner.commands.settings.SettingsContext;

/**
 * An immutable map from event type to handler, plus an optional listener predicate. Every modifier
 * returns a new instance and leaves the receiver unchanged.
 */
public final class EventsHandler {
    public enum EventType {
        BEGIN_WATCHER, HANDLE_WATCHER, END_WATCHER,
        BEGIN_EVENT, HANDLE_EVENT, END_EVENT
    }

    private final Map<EventType, Capability.Handler<?>> handlers;
    private final ListenerPredicate listenerPredicate;

    @FunctionalInterface
    public interface ListenerPredicate {
        boolean isListenerOn(SettingsContext settingsContext);
    }

    /**
     * Map.copyOf makes the stored map unmodifiable. It throws NullPointerException on a null event
     * type or handler, so with() cannot register a null handler.
     */
    private EventsHandler(Map<EventType, Capability.Handler<?>> handlers, ListenerPredicate listenerPredicate) {
        this.handlers = Map.copyOf(handlers);
        this.listenerPredicate = listenerPredicate;
    }

    /**
     * Create an empty handler with no event.
     *
     * @return a new instance of EventsHandler
     */
    public static EventsHandler empty() {
        return new EventsHandler(Map.of(), null);
    }

    /**
     * Create a handler based on the event type and its handler.
     *
     * @param eventType the event type
     * @param handler the handler
     * @return a new instance of EventsHandler
     */
    public static EventsHandler of(EventType eventType, Capability.Handler<?> handler) {
        return empty().with(eventType, handler);
    }

    /**
     * Add this new event to the existing handler.
     *
     * @param eventType the event type
     * @param handler the handler
     * @return a modified instance of EventsHandler
     */
    public EventsHandler with(EventType eventType, Capability.Handler<?> handler) {
        // The EnumMap is only a mutable staging copy. Adding the same event type twice replaces
        // the earlier handler.
        Map<EventType, Capability.Handler<?>> updated = new EnumMap<>(EventType.class);
        updated.putAll(this.handlers);
        updated.put(eventType, handler);
        return new EventsHandler(updated, this.listenerPredicate);
    }

    /**
     * Set this handler listener filter.
     * When the capability allows the filter to decide when
     * the not-set event sets will run their watcher events.
     *
     * @param predicate the filter of the listener if it should fire this capability watcher.
     * @return a modified instance of EventsHandler
     */
    public EventsHandler filter(ListenerPredicate predicate) {
        return new EventsHandler(this.handlers, predicate);
    }

    /**
     * A missing predicate counts as off, so watcher events never reach a handler built without
     * filter().
     */
    public boolean isListenerOn(SettingsContext ctx) {
        return this.listenerPredicate != null && this.listenerPredicate.isListenerOn(ctx);
    }

    public Optional<ListenerPredicate> getListenerPredicate() {
        return Optional.ofNullable(this.listenerPredicate);
    }

    /**
     * The returned map is unmodifiable, and its iteration order is unspecified because Map.copyOf
     * does not keep the EnumMap order.
     */
    public Map<EventType, Capability.Handler<?>> getHandlers() {
        return this.handlers;
    }

    /**
     * The raw Handler type lets callers pass any value to handle() without a cast.
     */
    public Optional<Capability.Handler> get(EventType eventType) {
        return Optional.ofNullable(handlers.get(eventType));
    }
}
