/*
 * Log handler for tests that stores every published record in a list the test can read while
 * records are still being added.
 */
package common;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * Keeps the records logged on a logger and its children, for tests.
 */
public class RecordingHandler extends Handler {

    public final List<LogRecord> records = new CopyOnWriteArrayList<>();

    public static RecordingHandler on(Logger logger) {
        RecordingHandler handler = new RecordingHandler();
        // Level ALL lets FINE records through, and turning off parent handlers keeps records from
        // also reaching the parent loggers' handlers.
        logger.setLevel(Level.ALL);
        logger.setUseParentHandlers(false);
        logger.addHandler(handler);
        return handler;
    }

    @Override
    public void publish(LogRecord record) {
        records.add(record);
    }

    @Override
    public void flush() {
    }

    @Override
    public void close() {
    }
}
