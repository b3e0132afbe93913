package common;

/**
 * A handler that an Event calls each time it is raised.
 */
public interface EventHandlerInterface {

    /**
     * @param source is the Event that was raised.
     * @throws Exception if the handler fails; the Event logs it and goes on.
     */
    void callback(Event source) throws Exception;
}
