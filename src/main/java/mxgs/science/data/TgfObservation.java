/*
 * Parses the bytes of one TGF observation packet into named bit fields and writes them out as a
 * FITS file. The constructor places fourteen header fields at fixed bit offsets, probes the data
 * to decide how many 64-bit detector counts really follow, and puts the 32-bit end marker right
 * after them. PanelInterface hooks AddObservation onto the collector's completed event; each
 * callback takes the first collected packet, parses it through getObservation and appends it to
 * the panel's observations list. makeFits emits the header blocks, then a CZT and a BGO table for
 * each of four DAUs, splitting counts by their flag bits.
 */
package mxgs.science.data;

import asim.envsim.dhpu.DHPUUserInterface;
import asim.envsim.dhpu.PacketToolIf;
import asim.envsim.dhpu.tmutils.CollectObservation;
import asim.envsim.dhpu.tmutils.ObservationCollector;
import asim.science.data.Observation;

import common.Event;
import common.EventHandlerInterface;
import common.bitstring.BitString;
import common.bitstring.ReferredBitString;
import common.bitstring.StructuredBitString;

import java.io.IOException;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import nom.tam.fits.BasicHDU;
import nom.tam.fits.BinaryTable;
import nom.tam.fits.BinaryTableHDU;
import nom.tam.fits.Fits;
import nom.tam.fits.FitsException;

public class TgfObservation extends Observation {

    public final ReferredBitString dpuCounterPreReset;
    public final InternalTmons dau1InternalTmons;
    public final InternalTmons dau2InternalTmons;
    public final InternalTmons dau3InternalTmons;
    public final InternalTmons dau4InternalTmons;
    public final AcceptedCountParameters acceptedCountParameters;
    public final TriggerWindowFlags triggerWindowFlags;
    public final TriggerWindowDurations triggerWindowDurations;
    public final TriggerWindowThresholds triggerWindowThresholds;
    public final ReferredBitString mxgsTriggeringCount;
    public final MmiaTriggeringTime mmiaTriggeringTime;
    public final ReferredBitString numberOfCounts;
    public final DetectorCounts detectorCounts;
    public final ReferredBitString endDataMarker;

    /**
     * The super call reserves 16 field slots, and fields[0] to fields[15] are each filled once
     * below. Fields 0 to 13 sit at fixed bit offsets ending with the 32-bit count at 960..991, so
     * the counts always start at bit 992. A failure while building any header field is not caught
     * here and leaves the constructor; only the count slots are probed.
     */
    public TgfObservation(byte[] data, boolean failed, Logger logger) throws BitString.Error {
        super(data, "TGF Observation", 16, failed, logger);

        fields[0] = timeLatestTcp = new TimeTcp(this, 0, "Time Latest TCP");
        fields[1] = observationTime = new ObservationTime(this, 64);
        fields[2] = dpuCounterPreReset = new StructuredBitString(this, 160, 32, "DPU Counter Pre-Reset");
        fields[3] = dau1InternalTmons = new InternalTmons(this, 192, "DAU 1");
        fields[4] = dau2InternalTmons = new InternalTmons(this, 256, "DAU 2");
        fields[5] = dau3InternalTmons = new InternalTmons(this, 320, "DAU 3");
        fields[6] = dau4InternalTmons = new InternalTmons(this, 384, "DAU 4");
        fields[7] = acceptedCountParameters = new AcceptedCountParameters(this, 448);
        fields[8] = triggerWindowFlags = new TriggerWindowFlags(this, 608);
        fields[9] = triggerWindowDurations = new TriggerWindowDurations(this, 624);
        fields[10] = triggerWindowThresholds = new TriggerWindowThresholds(this, 752);
        // TriggerWindowThresholds covers 80 bits, 752 to 831, so bits 832 to 847 belong to no
        // field. This count is 48 bits wide, the same width as each EventData view in
        // DetectorCounts, and makeFits compares every count against it to find the triggering one.
        fields[11] = mxgsTriggeringCount = new StructuredBitString(this, 848, 48, "MXGS Triggereing Count");
        fields[12] = mmiaTriggeringTime = new MmiaTriggeringTime(this, 896);
        fields[13] = numberOfCounts = new StructuredBitString(this, 960, 32, "Number of Counts");

        // The declared count can exceed what the data holds, so each 64-bit slot, and the slot of
        // the end marker after them, is probed before DetectorCounts is sized.
        int actualNumberOfCounts = numberOfCounts.getInt();
        // The bound is inclusive so one probe past the last declared count checks the end-marker
        // slot too. For a declared count of 3 the probes read 32 bits at 992, 1056, 1120 and 1184;
        // if all succeed and none is -1, 3 counts are kept and the marker is read at 1184.
        // actualNumberOfCounts is only changed right before a break, so the bound never shifts
        // mid-loop.
        for (int i = 0; i <= actualNumberOfCounts; ++i) {
            try {
                // Only the first 32 bits of slot i are tested, which covers the 16 bits
                // DetectorCounts skips plus the first 16 bits of that slot's EventData view.
                if (this.get(992 + i * 64, 32) == -1) {
                    logger.log(Level.INFO, "Observation incomplete");
                    // The -1 word is the data gap marker: it is not a count, and the end marker is
                    // read there.
                    actualNumberOfCounts = i;
                    // E.g. a -1 at bit 1056 (i = 1) keeps one count at 992 and reads the end
                    // marker at 1056.
                    break;
                }
            } catch (BitString.ReferenceError ex) {
                // Slot i does not hold the 32-bit end marker, so the last 32-bit word that fits,
                // at slot i - 1, is read as the end marker.
                logger.log(Level.WARNING, "Found only {0} counts. Expected {1}", new Object[]{i - 1, actualNumberOfCounts});
                // E.g. with 3 declared and the data ending before bit 1152, the probe at 1120 (i =
                // 2) fails, one count is kept, and the marker is read at 1056, the start of slot
                // 1, which is no longer counted.
                actualNumberOfCounts = i - 1;
                break;
            }
        }
        // The count passed here is final, so DetectorCounts is 64 bits per kept count; with 0
        // counts it is empty and the marker lands at 992.
        fields[14] = detectorCounts = new DetectorCounts(this, 992, actualNumberOfCounts);
        // The marker offset comes from the DetectorCounts length rather than from numberOfCounts,
        // so it follows the probed count.
        fields[15] = endDataMarker = new ReferredBitString(this, 992 + detectorCounts.length(), 32);
    }

    /**
     * Views the variable-length run of 64-bit detector count slots after the header, one EventData
     * per slot.
     */
    public static class DetectorCounts extends StructuredBitString {

        public final EventData[] observations;

        public DetectorCounts(BitString target, int offset, int numberOfCounts)
                throws BitString.ReferenceError {
            // The last argument sizes the fields array, which the loop fills at every index, so
            // fields and observations hold the same EventData objects in the same order.
            super(target, offset, numberOfCounts * 64, "Detector Counts", numberOfCounts);
            observations = new EventData[numberOfCounts];
            for (int i = 0; i < numberOfCounts; ++i) {
                // Each EventData sees bits 16..63 of its slot, with offsets relative to this view:
                // slot 2 maps to 144..191 here, which is 1136..1183 in the packet. The first 16
                // bits of every slot belong to no field.
                fields[i] = observations[i] = new EventData(
                        new ReferredBitString(this, 16 + i * 64, 48));
            }
        }

    }

    /**
     * Ten one-bit trigger flags in a 16-bit word; bits 10 to 15 have no field.
     */
    public static class TriggerWindowFlags
            extends StructuredBitString {

        public final ReferredBitString ledShort1;
        public final ReferredBitString ledShort2;
        public final ReferredBitString ledShort3;
        public final ReferredBitString ledLong;
        public final ReferredBitString hedShort1;
        public final ReferredBitString hedShort2;
        public final ReferredBitString hedShort3;
        public final ReferredBitString hedLong;
        public final ReferredBitString mmiaEnabled;
        public final ReferredBitString mmiaReceived;

        public TriggerWindowFlags(BitString target, int offset) throws BitString.ReferenceError {
            super(target, offset, 16, "Trigger Window Flags", 10);
            fields[0] = ledShort1 = new StructuredBitString(this, 0, 1, "LED Short Window 1");
            fields[1] = ledShort2 = new StructuredBitString(this, 1, 1, "LED Short Window 2");
            fields[2] = ledShort3 = new StructuredBitString(this, 2, 1, "LED Short Window 3");
            fields[3] = ledLong = new StructuredBitString(this, 3, 1, "LED Long Window");
            fields[4] = hedShort1 = new StructuredBitString(this, 4, 1, "HED Short Window 1");
            fields[5] = hedShort2 = new StructuredBitString(this, 5, 1, "HED Short Window 2");
            fields[6] = hedShort3 = new StructuredBitString(this, 6, 1, "HED Short Window 3");
            fields[7] = hedLong = new StructuredBitString(this, 7, 1, "HED Long Window");
            fields[8] = mmiaEnabled = new StructuredBitString(this, 8, 1, "MMIA Trigger Enabled");
            fields[9] = mmiaReceived = new StructuredBitString(this, 9, 1, "MMIA Trigger Received");
        }

        /**
         * Builds a one-row binary table where each column is a single-element boolean array
         * holding bit 0 of one flag's 1-bit view. Columns are added in the same order as the
         * setColumnName indices 0 to 9, so adding or moving a flag means changing both lists
         * together.
         */
        @Override
        public BasicHDU makeFitsHDU() throws FitsException, BitString.ReferenceError {
            boolean[] ledShort1Tab = new boolean[]{this.ledShort1.getBit(0)};
            boolean[] ledShort2Tab = new boolean[]{this.ledShort2.getBit(0)};
            boolean[] ledShort3Tab = new boolean[]{this.ledShort3.getBit(0)};
            boolean[] ledLongTab = new boolean[]{this.ledLong.getBit(0)};
            boolean[] hedShort1Tab = new boolean[]{this.hedShort1.getBit(0)};
            boolean[] hedShort2Tab = new boolean[]{this.hedShort2.getBit(0)};
            boolean[] hedShort3Tab = new boolean[]{this.hedShort3.getBit(0)};
            boolean[] hedLongTab = new boolean[]{this.hedLong.getBit(0)};
            boolean[] mmiaEnabledTab = new boolean[]{this.mmiaEnabled.getBit(0)};
            boolean[] mmiaReceivedTab = new boolean[]{this.mmiaReceived.getBit(0)};

            BinaryTable btab = new BinaryTable();
            btab.addColumn(ledShort1Tab);
            btab.addColumn(ledShort2Tab);
            btab.addColumn(ledShort3Tab);
            btab.addColumn(ledLongTab);
            btab.addColumn(hedShort1Tab);
            btab.addColumn(hedShort2Tab);
            btab.addColumn(hedShort3Tab);
            btab.addColumn(hedLongTab);
            btab.addColumn(mmiaEnabledTab);
            btab.addColumn(mmiaReceivedTab);
            BinaryTableHDU result = (BinaryTableHDU) Fits.makeHDU(btab);
            result.setColumnName(0, "ledShort1", "LED Short Window 1");
            result.setColumnName(1, "ledShort2", "LED Short Window 2");
            result.setColumnName(2, "ledShort3", "LED Short Window 3");
            result.setColumnName(3, "ledLong", "LED Long Window");
            result.setColumnName(4, "hedShort1", "HED Short Window 1");
            result.setColumnName(5, "hedShort2", "HED Short Window 2");
            result.setColumnName(6, "hedShort3", "HED Short Window 3");
            result.setColumnName(7, "hedLong", "HED Long Window");
            result.setColumnName(8, "mmiaEnabled", "Trigger from MMIA enabled");
            result.setColumnName(9, "mmiaReceived", "Trigger from MMIA received");
            return result;
        }

    }

    /**
     * Two 32-bit words: bits 0..31 hold the TCP count and bits 32..63 the DPU counter.
     */
    public static class MmiaTriggeringTime extends StructuredBitString {

        public final ReferredBitString tcpCountFromInternalDpu;
        public final ReferredBitString dpuCounter;

        public MmiaTriggeringTime(BitString target, int offset) throws BitString.ReferenceError {
            super(target, offset, 64, "MMIA Triggering Time", 2);
            fields[0] = tcpCountFromInternalDpu = new StructuredBitString(this, 0, 32, "TCP Count form Internal DPU");
            fields[1] = dpuCounter = new StructuredBitString(this, 32, 32, "DPU Counter");
        }

        /**
         * Returns a one-row table with one int column per word, in field order.
         */
        @Override
        public BasicHDU makeFitsHDU() throws FitsException, BitString.ReferenceError {
            int[] tcpCount = new int[]{tcpCountFromInternalDpu.getInt()};
            int[] counter = new int[]{dpuCounter.getInt()};
            BinaryTable btab = new BinaryTable();
            btab.addColumn(tcpCount);
            btab.addColumn(counter);
            BinaryTableHDU result = (BinaryTableHDU) Fits.makeHDU(btab);
            result.setColumnName(0, "tcpCount", "TCP Counter from internal DPU");
            result.setColumnName(1, "dpuCounter", "DPU counter current current value");
            return result;
        }

    }

    /**
     * Parses the collector's bytes and passes its failed flag and logger through, so the
     * constructor's messages about incomplete or short data go to that logger.
     */
    public static TgfObservation getObservation(CollectObservation collector) throws Exception {
        return new TgfObservation(collector.getObservation(),
                collector.isFailed(), collector.logger);
    }

    /**
     * Event handler that turns each completed collection into a TgfObservation on a shared list;
     * it keeps references to the collector and list the panel passes in.
     */
    private static class AddObservation implements EventHandlerInterface {

        protected final ObservationCollector collector;
        protected final List<Observation> observations;

        public AddObservation(ObservationCollector collector, List<Observation> observations) {
            this.observations = observations;
            this.collector = collector;
        }

        /**
         * collector.remove(0) runs before parsing, so if the constructor throws, the entry is
         * already gone, nothing is appended and the exception leaves the callback.
         */
        @Override
        public void callback(Event source) throws Exception {
            // remove(0) consumes the entry, so each completed packet is parsed once.
            observations.add(getObservation(collector.remove(0)));
        }

    }

    /**
     * Panel interface whose inherited collector feeds parsed TGF observations into its inherited
     * observations list.
     */
    public static class PanelInterface extends Observation.PanelInterface {

        public PanelInterface(DHPUUserInterface dhpu, PacketToolIf pt, Logger parentLogger) {
            // super runs first, so the inherited collector and observations exist by the time the
            // handler captures them.
            super(dhpu, pt, new String[]{"160"}, parentLogger);
            // Add observations to the observation queue when completed
            this.collector.completedEvent.addHandler(new AddObservation(this.collector, this.observations));
        }

    }

    /**
     * Writes the nine header blocks in a fixed order, each through its makeFitsHDU overload taking
     * a name (and for the four tmons blocks the DAU number 1 to 4), then a CZT_COUNTS and a
     * BGO_COUNTS table for DAU 1 to 4 in turn.
     */
    @Override
    public Fits makeFits() throws FitsException, BitString.ReferenceError, IOException {
        Fits f = new Fits();
        f.addHDU(dau1InternalTmons.makeFitsHDU("TMONS", 1));
        f.addHDU(dau2InternalTmons.makeFitsHDU("TMONS", 2));
        f.addHDU(dau3InternalTmons.makeFitsHDU("TMONS", 3));
        f.addHDU(dau4InternalTmons.makeFitsHDU("TMONS", 4));
        f.addHDU(acceptedCountParameters.makeFitsHDU("ACC_PARM"));
        f.addHDU(triggerWindowFlags.makeFitsHDU("TRG_FLAG"));
        f.addHDU(triggerWindowDurations.makeFitsHDU("TRG_DUR"));
        f.addHDU(triggerWindowThresholds.makeFitsHDU("TRG_THR"));
        f.addHDU(mmiaTriggeringTime.makeFitsHDU("MMIA_TIME"));
        // Each DAU makes two passes over all counts: the first only sizes the arrays, the second
        // fills them, so both passes must apply exactly the same DAU and flag tests or the fill
        // indices overrun.
        int nrCounts = detectorCounts.observations.length;
        for (int dau = 0; dau < 4; ++dau) {
            int cztCount = 0;
            int bgoCount = 0;
            for (int countNr = 0; countNr < nrCounts; ++countNr) {
                EventData d = detectorCounts.observations[countNr];
                // The DAU number is the 2-bit value at bit 2 of the 48-bit event view; only counts
                // whose value equals the loop's dau (0 to 3) land in this DAU's tables.
                if (d.get(2, 2) == dau) {
                    // A zero flag value marks a CZT count, any other value a BGO count.
                    if (d.flagBits.getInt() == 0) {
                        ++cztCount;
                    } else {
                        ++bgoCount;
                    }
                }
            }
            // CZT
            byte[] cztAddress = new byte[cztCount];
            byte[] channel = new byte[cztCount];
            short[] cztPulseHeight = new short[cztCount];
            byte[] multiHit = new byte[cztCount];
            int[] cztTimeStamp = new int[cztCount];
            // BGO
            byte[] bgoAddress = new byte[bgoCount];
            boolean[] ovf = new boolean[bgoCount];
            boolean[] fast = new boolean[bgoCount];
            boolean[] valley = new boolean[bgoCount];
            byte[] fastTimeStamp = new byte[bgoCount];
            short[] bgoPulseHeight = new short[bgoCount];
            short[] duration = new short[bgoCount];
            int[] bgoTimeStamp = new int[bgoCount];
            // Reset for each DAU, so a COMMENT is written only for a table of this DAU that holds
            // the match.
            boolean cztTrigger = false;
            boolean bgoTrigger = false;
            int triggerCount = 0;
            // The chained assignment resets cztCount and bgoCount to 0 so they serve as write
            // positions; after the loop they again equal the sizes from the first pass.
            for (int countNr = cztCount = bgoCount = 0; countNr < nrCounts; ++countNr) {
                EventData d = detectorCounts.observations[countNr];
                if (d.get(2, 2) == dau) {
                    if (d.flagBits.getInt() == 0) {
                        // The casts keep only the low-order bits, 8 for byte and 16 for short, so
                        // e.g. a value of 300 cast to byte is stored as 44.
                        cztAddress[cztCount] = (byte) d.address.getInt();
                        channel[cztCount] = (byte) d.channel.getInt();
                        cztPulseHeight[cztCount] = (short) d.pulseHeight.getInt();
                        multiHit[cztCount] = (byte) d.multiHit.getInt();
                        cztTimeStamp[cztCount] = d.timeStamp.getInt();
                        // A count is the trigger when its EventData equals the 48-bit
                        // mxgsTriggeringCount; triggerCount then holds its zero-based row in this
                        // DAU's CZT table.
                        if (d.equals(mxgsTriggeringCount)) {
                            cztTrigger = true;
                            triggerCount = cztCount;
                        }
                        cztCount += 1;
                    } else {
                        bgoAddress[bgoCount] = (byte) d.address.getInt();
                        ovf[bgoCount] = d.ovf.getBit(0);
                        fast[bgoCount] = d.fast.getBit(0);
                        valley[bgoCount] = d.valley.getBit(0);
                        fastTimeStamp[bgoCount] = (byte) d.fastTimeStamp.getInt();
                        duration[bgoCount] = (short) d.duration.getInt();
                        bgoPulseHeight[bgoCount] = (short) d.pulseHeight.getInt();
                        bgoTimeStamp[bgoCount] = d.timeStamp.getInt();
                        // Same test as for CZT, recording the row within the BGO table instead.
                        if (d.equals(mxgsTriggeringCount)) {
                            bgoTrigger = true;
                            triggerCount = bgoCount;
                        }
                        bgoCount += 1;
                    }
                }
            }
            BinaryTable cztTab = new BinaryTable();
            cztTab.addColumn(cztAddress);
            cztTab.addColumn(channel);
            cztTab.addColumn(cztPulseHeight);
            cztTab.addColumn(multiHit);
            cztTab.addColumn(cztTimeStamp);
            BinaryTableHDU cztHdu = (BinaryTableHDU) Fits.makeHDU(cztTab);
            cztHdu.setColumnName(0, "address", "7 bit address");
            cztHdu.setColumnName(1, "channel", "CZT channel number");
            cztHdu.setColumnName(2, "pulseHeight", "Pulse-Height");
            cztHdu.setColumnName(3, "multiHit", "Multi-Hit");
            cztHdu.setColumnName(4, "timeStamp", "Time-Stamp");
            if (cztTrigger) {
                // The stored index is zero-based and written plus one, so the third row (index 2)
                // is reported as index 3.
                cztHdu.addValue("COMMENT", "", String.format("Triggering Count at index %d", triggerCount + 1));
            }
            // EXTNAME is the same for all four DAUs and EXTVER tells them apart: the first pass
            // (dau 0) gives EXTVER 1 and the text CZT1.
            cztHdu.addValue("EXTNAME", "CZT_COUNTS", String.format("Counts from CZT%d", dau + 1));
            cztHdu.addValue("EXTVER", dau + 1, "");
            f.addHDU(cztHdu);
            BinaryTable bgoTab = new BinaryTable();
            bgoTab.addColumn(bgoAddress);
            bgoTab.addColumn(ovf);
            bgoTab.addColumn(fast);
            bgoTab.addColumn(valley);
            bgoTab.addColumn(fastTimeStamp);
            bgoTab.addColumn(bgoPulseHeight);
            bgoTab.addColumn(duration);
            bgoTab.addColumn(bgoTimeStamp);
            BinaryTableHDU bgoHdu = (BinaryTableHDU) Fits.makeHDU(bgoTab);
            bgoHdu.setColumnName(0, "address", "4 bit address");
            bgoHdu.setColumnName(1, "OVF", "Overflow flag");
            bgoHdu.setColumnName(2, "fast", "Fast flag");
            bgoHdu.setColumnName(3, "valley", "Valley flag");
            bgoHdu.setColumnName(4, "fastTimeStamp", "Fast Time Stamp; only relevant when OVF is false");
            bgoHdu.setColumnName(5, "pulseHeight", "Pulse Height");
            bgoHdu.setColumnName(6, "duration", "Overflow Duration; only relevant when OVF is true");
            bgoHdu.setColumnName(7, "timeStamp", "Time-Stamp");
            if (bgoTrigger) {
                bgoHdu.addValue("COMMENT", "", String.format("Triggering Count at index %d", triggerCount + 1));
            }
            // Same naming scheme as the CZT table, so each DAU yields a CZT_COUNTS and a
            // BGO_COUNTS extension with matching EXTVER.
            bgoHdu.addValue("EXTNAME", "BGO_COUNTS", String.format("Counts from BGO%d", dau + 1));
            bgoHdu.addValue("EXTVER", dau + 1, "");
            f.addHDU(bgoHdu);
        }
        // The end marker read after the kept counts is tested for zero; any nonzero value adds the
        // warning COMMENT to the first HDU in f rather than to a count table.
        if (endDataMarker.getInt() != 0) {
            BasicHDU mainHdu = f.getHDU(0);
            mainHdu.addValue("COMMENT", "", "Data is incomplete!!!");
        }
        return f;
    }

}
