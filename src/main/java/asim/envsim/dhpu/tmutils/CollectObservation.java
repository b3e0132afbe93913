package asim.envsim.dhpu.tmutils;

import java.io.ByteArrayOutputStream;
import java.util.logging.Logger;

/**
 * One observation being collected from the segments of its TM packets.
 */
public class CollectObservation {

    public final Logger logger;
    private final ByteArrayOutputStream data = new ByteArrayOutputStream();
    /**
     * A segment of the observation was lost.
     */
    boolean failed;

    CollectObservation(Logger logger, boolean failed) {
        this.logger = logger;
        this.failed = failed;
    }

    void add(byte[] segment) {
        data.writeBytes(segment);
    }

    /**
     * @return the data of the segments in order.
     */
    public byte[] getObservation() {
        return data.toByteArray();
    }

    public boolean isFailed() {
        return failed;
    }
}
