package net.pelvevik.android.core.events;

import java.util.EnumSet;
import java.util.Set;

/**
 * The SDK's events: the app going to the foreground and to the background.
 */
public enum EventType {
    FOREGROUND,
    BACKGROUND;

    public static Set<EventType> all() {
        // A new set on each call, so the caller may change it.
        return EnumSet.allOf(EventType.class);
    }
}
