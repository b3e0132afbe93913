package asim.envsim.dhpu.tmutils;

import asim.envsim.dhpu.DHPUUserInterface;
import asim.envsim.dhpu.PacketToolIf;
import asim.envsim.dhpu.Tm;

import common.Event;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Logs the ID of each event report (TM of service type 5) that the DHPU delivers.
 */
public class EventLogger {

    protected final PacketToolIf pt;
    protected final Logger logger;
    protected final Event event;

    public EventLogger(DHPUUserInterface dhpu, PacketToolIf pt, Logger logger) {
        this.pt = pt;
        this.logger = logger;
        this.event = dhpu.getTmEvent("5");
        event.addHandler(source -> logger.log(Level.INFO, "Event {0}",
                pt.getTmParameter((Tm) event.getQueue().getLast(), "Packet Data.Event ID")));
    }
}
