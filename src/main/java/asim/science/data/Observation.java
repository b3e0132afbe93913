package asim.science.data;

import asim.envsim.dhpu.DHPUUserInterface;
import asim.envsim.dhpu.PacketToolIf;
import asim.envsim.dhpu.tmutils.ObservationCollector;

import common.bitstring.BitString;
import common.bitstring.RealBitString;
import common.bitstring.ReferredBitString;
import common.bitstring.StructuredBitString;

import java.io.IOException;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import nom.tam.fits.Fits;
import nom.tam.fits.FitsException;

/**
 * A science observation rebuilt from its TM packets: the whole of its data as one structure.
 */
public abstract class Observation extends StructuredBitString {

    public TimeTcp timeLatestTcp;
    public ObservationTime observationTime;
    /**
     * The collection lost a segment.
     */
    private final boolean failed;

    public Observation(byte[] data, String id, int numberOfFields, boolean failed, Logger logger)
            throws ReferenceError {
        super(new RealBitString(data), 0, data.length * 8, id, numberOfFields);
        this.failed = failed;
    }

    public abstract Fits makeFits() throws FitsException, BitString.ReferenceError, IOException;

    /**
     * @return the text of the observation's row in a list.
     */
    @Override
    public String toString() {
        return id + (timeLatestTcp == null ? "" : " " + timeLatestTcp) + (failed ? " (failed)" : "");
    }

    /**
     * 64 bits: seconds since 1970-01-01T00:00:00 UTC (32, unsigned), then the fraction of a second
     * (32, in 2^-32 s).
     */
    public static class TimeTcp extends StructuredBitString {

        private static final DateTimeFormatter FITS_DATE =
                DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS").withZone(ZoneOffset.UTC);
        private static final DateTimeFormatter READER_DATE =
                DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS 'UTC'").withZone(ZoneOffset.UTC);

        public TimeTcp(BitString target, int offset, String id) throws ReferenceError {
            super(target, offset, 64, id, new int[]{32, 32});
        }

        private Instant instant() {
            long seconds = fields[0].getInt() & 0xffffffffL;
            long fraction = fields[1].getInt() & 0xffffffffL;
            return Instant.ofEpochSecond(seconds, fraction * 1_000_000_000L >>> 32);
        }

        public String toFitsDate() {
            return FITS_DATE.format(instant());
        }

        @Override
        public String toString() {
            return READER_DATE.format(instant());
        }
    }

    /**
     * 64 bits: the TCP count from the DHPU, then the TCP count from the internal DPU.
     */
    public static class ObservationTime extends StructuredBitString {

        public final ReferredBitString tcpCountFromDhpu;
        public final ReferredBitString tcpCountFromInternalDpu;

        public ObservationTime(BitString target, int offset) throws ReferenceError {
            super(target, offset, 64, "Observation Time", 2);
            fields[0] = tcpCountFromDhpu = new StructuredBitString(this, 0, 32, "TCP Count from DHPU");
            fields[1] = tcpCountFromInternalDpu = new StructuredBitString(this, 32, 32, "TCP Count from Internal DPU");
        }
    }

    /**
     * What a list panel shows: the observations of some service types, collected from the DHPU's
     * TM. Each subclass adds the observations of its kind when the collector completes one.
     */
    public static class PanelInterface {

        public final Logger logger;
        public final ObservationCollector collector;
        public final List<Observation> observations = new ArrayList<>();

        public PanelInterface(DHPUUserInterface dhpu, PacketToolIf pt, String[] serviceTypes, Logger parentLogger) {
            logger = Logger.getLogger(parentLogger.getName() + ".Service Type " + String.join(",", serviceTypes));
            collector = new ObservationCollector(dhpu, pt, serviceTypes, logger);
        }
    }
}
