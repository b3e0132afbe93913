/*
 * Stand-in for the DHPU link and its packet tool: it replays the TM packets of a listing instead
 * of receiving them from the DHPU.
 */
package asim.envsim.dhpu;

import common.Event;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

/**
 * Delivers the packets of a TM listing. A listing is text: one packet a block, blocks apart by
 * blank lines, '#' starts a comment line, and each line is "Parameter Name = value".
 */
public class TmReplay implements DHPUUserInterface, PacketToolIf {

    private final Logger logger;
    private final Map<String, Event> events = new HashMap<>();

    public TmReplay(Logger logger) {
        this.logger = logger;
    }

    @Override
    public synchronized Event getTmEvent(String serviceType) {
        return events.computeIfAbsent(serviceType, type -> new Event("TM " + type, logger));
    }

    @Override
    public String getTmParameter(Tm tm, String name) {
        return tm.parameters.get(name);
    }

    /**
     * Delivers the packets of the listing in order: the event of each one's service type, where a
     * handler asked for it, gets the packet queued and is raised.
     */
    public void replay(File listing) throws IOException {
        Tm tm = new Tm();
        for (String line : Files.readAllLines(listing.toPath())) {
            line = line.trim();
            if (line.isEmpty()) {
                deliver(tm);
                tm = new Tm();
            } else if (!line.startsWith("#")) {
                int equals = line.indexOf('=');
                if (equals < 0) {
                    throw new IOException(listing + ": not a parameter: " + line);
                }
                tm.parameters.put(line.substring(0, equals).trim(), line.substring(equals + 1).trim());
            }
        }
        deliver(tm);
    }

    private void deliver(Tm tm) {
        Event event;
        synchronized (this) {
            event = events.get(tm.parameters.get("Data Field Header.Service Type"));
        }
        if (event != null) {
            event.getQueue().add(tm);
            event.raise();
        }
    }
}
