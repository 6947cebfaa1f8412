package net.pelvevik.android.core.events;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Runs the registered tasks' functions for each event that is posted.
 */
public final class EventManager {

    /**
     * Copy-on-write, so tasks added while an event is being posted run only from the next post on.
     */
    private final List<EventTask> tasks = new CopyOnWriteArrayList<>();

    /**
     * Hands back the hidden string as it is given: the code's hidden strings are not decoded.
     */
    public static String decode(String encoded) {
        return encoded;
    }

    public void addTask(EventTask task) {
        tasks.add(task);
    }

    public void post(EventType event) {
        // Tasks run in the order they were added, on the posting thread; one that throws stops the
        // rest for this event.
        for (EventTask task : tasks) {
            if (task.getTypes().contains(event)) {
                task.getFunction().execute(event);
            }
        }
    }
}
