/*
 * Checks that raising an Event calls its handlers in the order added and passes the event itself
 * as the source. A throwing handler is logged once as a warning, and the next handler still runs.
 */
package common;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;

class EventTest {

    @Test
    void handlersRunInOrderAndAFailingOneIsLoggedWhileTheNextStillRuns() {
        Logger logger = Logger.getLogger("test.EventTest");
        RecordingHandler log = RecordingHandler.on(logger);
        Event event = new Event("Test", logger);
        List<String> calls = new ArrayList<>();
        event.addHandler(source -> calls.add("first"));
        event.addHandler(source -> {
            calls.add("second");
            throw new IllegalStateException("broken handler");
        });
        // Records whether the source handed to the callback is the very event that was raised.
        event.addHandler(source -> calls.add("third " + (source == event)));

        event.raise();

        assertEquals(List.of("first", "second", "third true"), calls);
        // There is one record only, since only the second handler throws.
        assertEquals(1, log.records.size());
        assertEquals(Level.WARNING, log.records.get(0).getLevel());
        assertEquals("broken handler", log.records.get(0).getThrown().getMessage());
    }
}
