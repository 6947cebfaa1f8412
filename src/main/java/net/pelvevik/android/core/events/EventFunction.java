package net.pelvevik.android.core.events;

/**
 * What a task does when an event it is registered for is posted.
 */
public interface EventFunction {
    /**
     * Runs on the thread that posts the event, with the event that matched.
     */
    void execute(EventType event);
}
