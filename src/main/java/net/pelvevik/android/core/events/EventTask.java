package net.pelvevik.android.core.events;

import java.util.Set;

/**
 * A named function run for each posted event of the given types.
 */
public final class EventTask {

    private final String name;
    /**
     * Held as given and checked on each post, so a later change to the set takes effect.
     */
    private final Set<EventType> types;
    private final EventFunction function;

    public EventTask(String name, Set<EventType> types, EventFunction function) {
        this.name = name;
        this.types = types;
        this.function = function;
    }

    public Set<EventType> getTypes() { return types; }

    public EventFunction getFunction() { return function; }
}
