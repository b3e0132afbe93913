package asim.envsim.dhpu.tmutils;

import asim.envsim.dhpu.DHPUUserInterface;
import asim.envsim.dhpu.PacketToolIf;
import asim.envsim.dhpu.Tm;

import common.Event;

import java.util.ArrayList;
import java.util.HexFormat;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Collects the observations of some service types from the segments of their TM packets. Each
 * complete observation is added to this list and completedEvent is raised.
 */
public class ObservationCollector extends ArrayList<CollectObservation> {

    public final Event completedEvent;
    private final PacketToolIf pt;
    private final Logger logger;
    /**
     * The observation under way, or null.
     */
    private CollectObservation current;

    public ObservationCollector(DHPUUserInterface dhpu, PacketToolIf pt, String[] serviceTypes, Logger logger) {
        this.pt = pt;
        this.logger = logger;
        completedEvent = new Event("Observation Completed", logger);
        for (String serviceType : serviceTypes) {
            dhpu.getTmEvent(serviceType).addHandler(source -> collect((Tm) source.getQueue().getLast()));
        }
    }

    /**
     * Sequence flags as in CCSDS: 1 first segment, 0 continuation, 2 last, 3 unsegmented.
     */
    private void collect(Tm tm) {
        int flags = Integer.parseInt(pt.getTmParameter(tm, "Packet Header.Sequence Flags").trim());
        byte[] segment = HexFormat.of().parseHex(pt.getTmParameter(tm, "Packet Data.Observation Data").trim());
        boolean first = flags == 1 || flags == 3;
        if (first && current != null) {
            logger.log(Level.WARNING, "Last segment lost: observation closed as failed");
            current.failed = true;
            complete();
        }
        if (current == null) {
            if (!first) {
                logger.log(Level.WARNING, "First segment lost: observation collected as failed");
            }
            current = new CollectObservation(logger, !first);
        }
        current.add(segment);
        if (flags == 2 || flags == 3) {
            complete();
        }
    }

    private void complete() {
        add(current);
        current = null;
        completedEvent.raise();
    }
}
