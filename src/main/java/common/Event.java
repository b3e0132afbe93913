package common;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A named event: its raiser may queue items on it, and raising it calls every handler in the order
 * they were added.
 */
public class Event {

    private final String name;
    private final Logger logger;
    private final List<EventHandlerInterface> handlers = new ArrayList<>();
    private final LinkedList<Object> queue = new LinkedList<>();

    public Event(String name, Logger logger) {
        this.name = name;
        this.logger = logger;
    }

    public synchronized void addHandler(EventHandlerInterface handler) {
        handlers.add(handler);
    }

    /**
     * @return the items that the raiser queued, newest last.
     */
    public LinkedList<Object> getQueue() {
        return queue;
    }

    /**
     * Calls every handler in the order added. An exception from one is logged as a warning and the
     * next handler still runs.
     */
    public void raise() {
        List<EventHandlerInterface> current;
        synchronized (this) {
            current = new ArrayList<>(handlers);
        }
        for (EventHandlerInterface handler : current) {
            try {
                handler.callback(this);
            } catch (Exception ex) {
                logger.log(Level.WARNING, "Handler of event " + name + " failed", ex);
            }
        }
    }

    /**
     * Drops the handlers and the queue.
     */
    public synchronized void delete() {
        handlers.clear();
        queue.clear();
    }
}
