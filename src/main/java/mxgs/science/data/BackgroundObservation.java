/*
 * Parses a telemetry packet of background observations into a tree of bit-field views and writes
 * it out as a FITS file. The constructor first places fixed header blocks over the first 112
 * bytes. It then counts the 296-byte observation records that follow, stopping at a record whose
 * first 32 bits are -1 or where the data ends. It places one Observation view per counted record,
 * followed by a 32-bit end marker. Each nested class is a StructuredBitString that declares its
 * child fields by bit offset from its parent and, where it overrides makeFitsHDU, turns its values
 * into a binary table. makeFits walks the header blocks and then each observation in order, and
 * PanelInterface hooks a collector's completion event so finished packets are converted and
 * appended to the panel's list.
 */
package mxgs.science.data;

import asim.envsim.dhpu.DHPUUserInterface;
import asim.envsim.dhpu.PacketToolIf;
import asim.envsim.dhpu.tmutils.CollectObservation;
import asim.envsim.dhpu.tmutils.ObservationCollector;

import common.Event;
import common.EventHandlerInterface;
import common.bitstring.BitString;
import common.bitstring.ReferredBitString;
import common.bitstring.StructuredBitString;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import nom.tam.fits.BasicHDU;
import nom.tam.fits.BinaryTable;
import nom.tam.fits.BinaryTableHDU;
import nom.tam.fits.Fits;
import nom.tam.fits.FitsException;

/**
 * Represents a Background observation: convertion to and persistence to FITS.
 */
public class BackgroundObservation extends asim.science.data.Observation {

    /**
     * One view per DAU, placed at bit offsets 0, 64, 128 and 192 of the packet.
     */
    public final InternalTmons dau1InternalTmons;
    public final InternalTmons dau2InternalTmons;
    public final InternalTmons dau3InternalTmons;
    public final InternalTmons dau4InternalTmons;
    public final AcceptedCountParameters acceptedCountParameters;
    public final PulseHeightBinBoundaries ledPulseHeightBinBoundaries;
    public final PulseHeightBinBoundaries hedPulseHeightBinBoundaries;
    public final TriggerWindowDurations triggerWindowDurations;
    public final Observations observations;
    /**
     * A 32-bit field placed directly after the last counted observation; makeFits treats a
     * non-zero value as incomplete data.
     */
    public final ReferredBitString endDataMarker;

    public BackgroundObservation(byte[] data, boolean failed, Logger logger) throws Error {
        // Passes 10 as the child field count, matching the slots 0 to 9 assigned below.
        super(data, "Background Observation", 10, failed, logger);

        fields[0] = dau1InternalTmons = new InternalTmons(this, 0 * 64, "DAU 1");
        fields[1] = dau2InternalTmons = new InternalTmons(this, 1 * 64, "DAU 2");
        fields[2] = dau3InternalTmons = new InternalTmons(this, 2 * 64, "DAU 3");
        fields[3] = dau4InternalTmons = new InternalTmons(this, 3 * 64, "DAU 4");
        // Header offsets are in bits: accepted count parameters start at 256, after the four TMONS
        // slots; LED bins at 416 span eleven 16-bit values up to 592, where HED bins start and run
        // to 768.
        fields[4] = acceptedCountParameters = new AcceptedCountParameters(this, 256);
        fields[5] = ledPulseHeightBinBoundaries = new PulseHeightBinBoundaries(this, 416, "LED");
        fields[6] = hedPulseHeightBinBoundaries = new PulseHeightBinBoundaries(this, 592, "HED");
        fields[7] = triggerWindowDurations = new TriggerWindowDurations(this, 768);
        // Count the observations contained in the packet, stopping at the first incomplete one
        // or where the data runs out.
        int numberOfObservations = (length() - 112 * 8) / (148 * 16);
        // Declared outside the loop because its final value is the number of records that passed
        // the check, used below.
        int i;
        for (i = 0; i < numberOfObservations; i++) {
            try {
                // If the time stamp is -1 the observation is incomplete.
                if (get(112 * 8 + i * (148 * 16), 32) == -1) {
                    logger.log(Level.INFO, "Observation incomplete");
                    break;
                }
            } catch (ReferenceError ex) {
                // A failed read stops counting; i then holds the number of records already
                // checked.
                logger.log(Level.WARNING, "Found only {0} observations. Expected {1}", new Object[]{i, numberOfObservations});
                break;
            }
        }
        // Only the i records that passed the check are parsed, so this block is i * 2368 bits
        // long.
        fields[8] = observations = new Observations(this, 112 * 8, i, logger);
        if (i > 0) {
            // The packet-level times come from the first observation; with zero observations they
            // are not assigned here.
            this.timeLatestTcp = observations.observations[0].timeLatestTcp;
            this.observationTime = observations.observations[0].observationTime;
        }

        // With two observations the marker starts at 896 + 2 * 2368 = 5632 bits.
        fields[9] = endDataMarker = new ReferredBitString(this, 112 * 8 + observations.length(), 32);
    }

    /**
     * Lays numberOfObservations records back to back, one child field per record, each named by
     * its index.
     */
    public class Observations extends StructuredBitString {

        public final Observation[] observations;

        public Observations(BitString target, int offset, int numberOfObservations, Logger logger) throws ReferenceError {
            // The length is the count times 2368 bits, so with zero records the block is empty and
            // the end marker follows the header directly.
            super(target, offset, numberOfObservations * (148 * 16), "Observations", numberOfObservations);
            this.observations = new Observation[numberOfObservations]; 
            for (int i = 0; i < numberOfObservations; i++) {
                fields[i] = observations[i] = new Observation(this, i * (148 * 16), String.valueOf(i));
            }
        }
    }

    /**
     * One 148-word record; offsets below are in bits, written as word index times 16 to match the
     * 16-bit word layout.
     */
    public class Observation extends StructuredBitString {

        public final TimeTcp timeLatestTcp;
        public final ObservationTime observationTime;
        public final ReferredBitString dpuCounterPreReset;
        public final ReferredBitString swMode;
        public final ReferredBitString swSubmode;
        public final ReferredBitString dauDataReductionFactor;
        public final TotalCountRatemeters totalCountRatemeters;
        public final ReferredBitString dauTotalRate;
        public final AcceptedCountRatemeters acceptedCountRatemeters;
        public final BackgroundRates calculatedBackgroundRates;
        public final TriggerWindowThresholds triggerWindowThresholds;
        public final CztCurrentOffset cztDausCurrentOffsetValues;
        public final BgoCurrentOffset bgoDausCurrentOffsetValues;
        public final PulseHeightBinnedData pulseHeightBinnedData;
        public final TimeBinnedData timeBinnedData;

        public Observation(BitString target, int offset, String id) throws ReferenceError {
            // Reserves 14 child slots, indexed 0 to 13 below.
            super(target, offset, 148 * 16, id, 14);

            fields[0] = timeLatestTcp = new TimeTcp(this, 0, "Time Latest TCP");
            fields[1] = observationTime = new ObservationTime(this, 4 * 16);
            fields[2] = dpuCounterPreReset = new StructuredBitString(this, 8 * 16, 32, "DPU Counter Pre-reset");
            // Word 10 is split into a 4-bit mode, a 4-bit submode and an 8-bit reduction factor,
            // in that bit order.
            fields[3] = swMode = new StructuredBitString(this, 10 * 16, 4, "SW Mode");
            fields[4] = swSubmode = new StructuredBitString(this, 10 * 16 + 4, 4, "SW Submode");
            fields[5] = dauDataReductionFactor = new StructuredBitString(this, 10 * 16 + 8, 8, "Data Reduction factor");
            // Total count ratemeters take 96 bits, words 11 to 16.
            fields[6] = totalCountRatemeters = new TotalCountRatemeters(this, 11 * 16);
            // Covers the same 32 bits as the Total Rate field inside TotalCountRatemeters, which
            // sits at word 11 + 4 = 15.
            fields[7] = dauTotalRate = new StructuredBitString(this, 15 * 16, 32, "DAU Total Rate");
            // Takes words 17 to 24; the calculated background rates follow at words 25 to 32, each
            // block being 4 x 32 bits.
            fields[7] = acceptedCountRatemeters = new AcceptedCountRatemeters(this, 17 * 16);
            fields[8] = calculatedBackgroundRates = new BackgroundRates(this, 25 * 16);
            fields[9] = triggerWindowThresholds = new TriggerWindowThresholds(this, 33 * 16);
            // CZT offsets take 4 DAUs x 4 modules x 16 bits = 256 bits (words 38 to 53), which is
            // why BGO starts at word 54.
            fields[10] = cztDausCurrentOffsetValues = new CztCurrentOffset(this, 38 * 16);
            // The CZT DAUs offset data comes before the BGO IF modules.
            fields[11] = bgoDausCurrentOffsetValues = new BgoCurrentOffset(this, 54 * 16);
            // BGO's 4 x 3 x 16 = 192 bits end at word 65; pulse-height data takes 20 words up to
            // 85, and time-binned data takes 62 words from 86, ending exactly at word 147 of the
            // 148-word record.
            fields[12] = pulseHeightBinnedData = new PulseHeightBinnedData(this, 66 * 16);
            fields[13] = timeBinnedData = new TimeBinnedData(this, 86 * 16);
        }
    }

    /**
     * Shared layout for current offsets: four DAU blocks, each holding one 16-bit value per IF
     * module; the subclasses choose only the module count and the name.
     */
    public class DauCurrentOffset extends StructuredBitString {

        /**
         * Four entries, one per DAU, filled by the constructor.
         */
        public StructuredBitString[] offsets = new StructuredBitString[4];

        public DauCurrentOffset(BitString target, int offset, String id, int nrIfModules) throws ReferenceError {
            super(target, offset, 4 * nrIfModules * 16, id, 4);
            int[] sizes = new int[nrIfModules];
            Arrays.fill(sizes, 16);
            for (int dau = 0; dau < 4; ++dau) {
                // DAU block d starts at d * nrIfModules * 16 bits; with 3 modules the blocks start
                // at 0, 48, 96 and 144.
                fields[dau] = offsets[dau] = new StructuredBitString(this, dau * nrIfModules * 16, nrIfModules * 16, "DAU " + (dau + 1), sizes);
            }
        }

        @Override
        public BasicHDU makeFitsHDU() throws FitsException {
            BinaryTable btab = new BinaryTable();
            for (int dau = 0; dau < 4; ++dau) {
                short[] data = new short[offsets[dau].fields.length];
                for (int i = 0; i < offsets[dau].fields.length; ++i) {
                    // The cast keeps the low 16 bits, so a raw value above 32767 is stored as a
                    // negative short.
                    data[i] = (short) offsets[dau].fields[i].getInt();
                }
                btab.addColumn(data);
            };
            // Names are set on the resulting BinaryTableHDU, so they can only be set after
            // makeHDU.
            BinaryTableHDU result = (BinaryTableHDU) Fits.makeHDU(btab);
            for (int dau = 0; dau < 4; ++dau) {
                // Column index dau matches the order in which the columns were added above.
                result.setColumnName(dau, "DAU " + (dau + 1), "Current offest for eath IF module");
            };
            return result;
        }
    }

    public class CztCurrentOffset extends DauCurrentOffset {

        public CztCurrentOffset(BitString target, int offset) throws ReferenceError {
            super(target, offset, "CZT Current Offset", 4);
        }
    }

    public class BgoCurrentOffset extends DauCurrentOffset {

        public BgoCurrentOffset(BitString target, int offset) throws ReferenceError {
            super(target, offset, "BGO Current Offset", 3);
        }
    }

    /**
     * Twenty words: 10 LED values followed by 10 HED values, each 16 bits.
     */
    public class PulseHeightBinnedData extends StructuredBitString {

        public final StructuredBitString led, hed;

        public PulseHeightBinnedData(BitString target, int offset) throws ReferenceError {
            super(target, offset, 20 * 16, "Pulse-Height Binned Data", 2);
            int[] lengths = {16, 16, 16, 16, 16, 16, 16, 16, 16, 16};
            fields[0] = led = new StructuredBitString(this, 0, 10 * 16, "LED values", lengths);
            fields[1] = hed = new StructuredBitString(this, 10 * 16, 10 * 16, "HED values", lengths);
        }

        @Override
        public BasicHDU makeFitsHDU() throws FitsException {
            short[] ledTab = new short[10];
            short[] hedTab = new short[10];
            for (int i = 0; i < 10; ++i) {
                ledTab[i] = (short) led.fields[i].getInt();
                hedTab[i] = (short) hed.fields[i].getInt();
            };
            BinaryTable btab = new BinaryTable();
            btab.addColumn(ledTab);
            btab.addColumn(hedTab);
            BinaryTableHDU result = (BinaryTableHDU) Fits.makeHDU(btab);
            result.setColumnName(0, "LED", "LED Pulse-height bin values");
            result.setColumnName(1, "HED", "HED Pulse-height bin values");
            return result;
        }
    }

    /**
     * Sixty-two words: 31 LED time bins followed by 31 HED time bins.
     */
    public class TimeBinnedData extends StructuredBitString {

        public final StructuredBitString led, hed;

        public TimeBinnedData(BitString target, int offset) throws ReferenceError {
            super(target, offset, 62 * 16, "Time Binned Data", 2);
            // Thirty-one entries, matching the 31 * 16-bit length given to each half.
            int[] lengths = {16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16,
                16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16};
            fields[0] = led = new StructuredBitString(this, 0, 31 * 16, "LED values", lengths);
            fields[1] = hed = new StructuredBitString(this, 31 * 16, 31 * 16, "HED values", lengths);
        }

        @Override
        public BasicHDU makeFitsHDU() throws FitsException {
            short[] ledTab = new short[31];
            short[] hedTab = new short[31];
            for (int i = 0; i < 31; ++i) {
                ledTab[i] = (short) led.fields[i].getInt();
                hedTab[i] = (short) hed.fields[i].getInt();
            };
            BinaryTable btab = new BinaryTable();
            btab.addColumn(ledTab);
            btab.addColumn(hedTab);
            BinaryTableHDU result = (BinaryTableHDU) Fits.makeHDU(btab);
            result.setColumnName(0, "LED", "LED time bin values");
            result.setColumnName(1, "HED", "HED time bin values");
            return result;
        }
    }

    /**
     * Eleven consecutive unnamed 16-bit values, exported below as a single column of 11 rows.
     */
    public class PulseHeightBinBoundaries extends StructuredBitString {

        public PulseHeightBinBoundaries(BitString target, int offset, String id) throws ReferenceError {
            super(target, offset, 11 * 16, id + " Pulse Height Bin Boundaries", 11);
            for (int i = 0; i < 11; ++i) {
                fields[i] = new ReferredBitString(this, i * 16, 16);
            }
        }

        @Override
        public BasicHDU makeFitsHDU() throws FitsException {
            short[] tab = new short[11];
            for (int i = 0; i < 11; ++i) {
                tab[i] = (short) fields[i].getInt();
            }
            BinaryTable btab = new BinaryTable();
            btab.addColumn(tab);
            BinaryTableHDU result = (BinaryTableHDU) Fits.makeHDU(btab);
            result.setColumnName(0, "Bounds", "Bin boundaries");
            return result;
        }
    }

    public class TotalCountRatemeters extends StructuredBitString {

        public final ReferredBitString ledCountRatemeter, hedCountRatemeter;
        @Deprecated
        public final ReferredBitString totalRate;

        public TotalCountRatemeters(BitString target, int offset) throws ReferenceError {
            // Ninety-six bits: LED and HED ratemeters at bits 0 and 32, total rate at 64.
            super(target, offset, 2 * 32 + 32, "Total Count Ratemeters", 3);
            fields[0] = ledCountRatemeter = new StructuredBitString(this, 0 * 16, 32, "LED Count Ratemeter");
            fields[1] = hedCountRatemeter = new StructuredBitString(this, 2 * 16, 32, "HED Count Ratemeter");
            fields[2] = totalRate = new StructuredBitString(this, 4 * 16, 32, "Total Rate");
        }

        @Override
        public BasicHDU makeFitsHDU() throws FitsException {
            int[] led = new int[]{ledCountRatemeter.getInt()};
            int[] hed = new int[]{hedCountRatemeter.getInt()};
            int[] tot = new int[]{totalRate.getInt()};
            BinaryTable btab = new BinaryTable();
            btab.addColumn(led);
            btab.addColumn(hed);
            btab.addColumn(tot);
            BinaryTableHDU result = (BinaryTableHDU) Fits.makeHDU(btab);
            result.setColumnName(0, "led", "LED count ratemeter");
            result.setColumnName(1, "hed", "HED count ratemeter");
            result.setColumnName(2, "total", "DAU total rate from DAU HK");
            return result;
        }
    }

    public class AcceptedCountRatemeters extends StructuredBitString {

        /**
         * Four 32-bit counters at bit offsets 0, 32, 64 and 96; the layout is the same as
         * BackgroundRates, and only names and FITS descriptions differ.
         */
        public final StructuredBitString ledShort, ledLong, hedShort, hedLong;

        public AcceptedCountRatemeters(BitString target, int offset) throws ReferenceError {
            super(target, offset, 4 * 32, "Accepted Count Ratemeters", 4);
            fields[0] = ledShort = new StructuredBitString(this, 0, 32, "LED Short Window");
            fields[1] = ledLong = new StructuredBitString(this, 32, 32, "LED Long Window");
            fields[2] = hedShort = new StructuredBitString(this, 64, 32, "HED Short Window");
            fields[3] = hedLong = new StructuredBitString(this, 96, 32, "HED Long Window");
        }

        @Override
        public BasicHDU makeFitsHDU() throws FitsException {
            int[] ledShortTab = new int[]{ledShort.getInt()};
            int[] ledLongTab = new int[]{ledLong.getInt()};
            int[] hedShortTab = new int[]{hedShort.getInt()};
            int[] hedLongTab = new int[]{hedLong.getInt()};

            BinaryTable btab = new BinaryTable();
            btab.addColumn(ledShortTab);
            btab.addColumn(ledLongTab);
            btab.addColumn(hedShortTab);
            btab.addColumn(hedLongTab);
            BinaryTableHDU result = (BinaryTableHDU) Fits.makeHDU(btab);
            result.setColumnName(0, "ledShort", "LED accepted count ratemeter in short windows");
            result.setColumnName(1, "ledLong", "LED accepted count ratemeter in long windows");
            result.setColumnName(2, "hedShort", "HED accepted count ratemeter in short windows");
            result.setColumnName(3, "hedLong", "HED accepted count ratemeter in long windows");
            return result;
        }
    }

    public class BackgroundRates extends StructuredBitString {

        public final StructuredBitString ledShort, ledLong, hedShort, hedLong;

        public BackgroundRates(BitString target, int offset) throws ReferenceError {
            super(target, offset, 4 * 32, "Calculated Background Rates", 4);
            fields[0] = ledShort = new StructuredBitString(this, 0, 32, "LED Short Window");
            fields[1] = ledLong = new StructuredBitString(this, 32, 32, "LED Long Window");
            fields[2] = hedShort = new StructuredBitString(this, 64, 32, "HED Short Window");
            fields[3] = hedLong = new StructuredBitString(this, 96, 32, "HED Long Window");
        }

        @Override
        public BasicHDU makeFitsHDU() throws FitsException {
            int[] ledShortTab = new int[]{ledShort.getInt()};
            int[] ledLongTab = new int[]{ledLong.getInt()};
            int[] hedShortTab = new int[]{hedShort.getInt()};
            int[] hedLongTab = new int[]{hedLong.getInt()};

            BinaryTable btab = new BinaryTable();
            btab.addColumn(ledShortTab);
            btab.addColumn(ledLongTab);
            btab.addColumn(hedShortTab);
            btab.addColumn(hedLongTab);
            BinaryTableHDU result = (BinaryTableHDU) Fits.makeHDU(btab);
            result.setColumnName(0, "ledShort", "LED calculated background rate in short windows");
            result.setColumnName(1, "ledLong", "LED calculated background rate in long windows");
            result.setColumnName(2, "hedShort", "calculated background rate in short windows");
            result.setColumnName(3, "hedLong", "HED calculated background rate in long windows");
            return result;
        }
    }

    /**
     * Static method that converts a TM observation into a background observation
     * object.
     *
     * @param collector a CollectObservation object as returned by
     * ObservationCollector
     *
     * @return the new observation object
     */
    public static BackgroundObservation getObservation(CollectObservation collector) throws Exception {
        // Converts the collector's raw bytes; its failed flag and logger are passed through
        // unchanged.
        return new BackgroundObservation(collector.getObservation(), collector.isFailed(), collector.logger);
    }

    /**
     * Event handler that turns each completed collection into a BackgroundObservation and appends
     * it to the shared list.
     */
    private static class AddObservation implements EventHandlerInterface {

        protected final ObservationCollector collector;
        protected final List<asim.science.data.Observation> observations;

        public AddObservation(ObservationCollector collector, List<asim.science.data.Observation> observations) {
            this.observations = observations;
            this.collector = collector;
        }

        @Override
        public void callback(Event source) throws Exception {
            // Removes the first entry from the collector, so each completion event consumes one
            // entry; any exception from parsing propagates out of the callback.
            this.observations.add(BackgroundObservation.getObservation(this.collector.remove(0)));

        }
    }

    /**
     * The user interface for viewing the observation parameters
     */
    public static class PanelInterface extends asim.science.data.Observation.PanelInterface {

        public PanelInterface(DHPUUserInterface dhpu, PacketToolIf pt, Logger parentLogger) {
            super(dhpu, pt, new String[]{"162",}, parentLogger);
            // After this registration, every completion of this panel's collector adds one parsed
            // observation to this.observations.
            this.collector.completedEvent.addHandler(new AddObservation(this.collector, this.observations));
        }
    }

    @Override
    public Fits makeFits() throws FitsException, ReferenceError, IOException {
        Fits f = new Fits();
        f.addHDU(dau1InternalTmons.makeFitsHDU("TMONS", 1));
        f.addHDU(dau2InternalTmons.makeFitsHDU("TMONS", 2));
        f.addHDU(dau3InternalTmons.makeFitsHDU("TMONS", 3));
        f.addHDU(dau4InternalTmons.makeFitsHDU("TMONS", 4));
        f.addHDU(acceptedCountParameters.makeFitsHDU("ACC_PARM"));

        f.addHDU(ledPulseHeightBinBoundaries.makeFitsHDU("LED_BINS"));
        f.addHDU(hedPulseHeightBinBoundaries.makeFitsHDU("HED_BINS"));

        f.addHDU(triggerWindowDurations.makeFitsHDU("TRG_DUR"));
        for (int o = 0; o < observations.observations.length; o++) {
            final Observation obs = observations.observations[o];
            // Observation header HDU
            BinaryTable obsHeaderTab = new BinaryTable();
            // Each header value becomes a one-element column, so this table has a single row of
            // six columns.
            int[] tcpDhpu = new int[]{obs.observationTime.tcpCountFromDhpu.getInt()};
            int[] tcpDpu = new int[]{obs.observationTime.tcpCountFromInternalDpu.getInt()};
            int[] dpuCounter = new int[]{obs.dpuCounterPreReset.getInt()};
            // Mode and submode are 4-bit fields, so the byte cast keeps their whole value; the
            // reduction factor is an 8-bit field read as its first byte.
            byte[] swMode = new byte[]{(byte) obs.swMode.getInt()};
            byte[] swSubmode = new byte[]{(byte) obs.swSubmode.getInt()};
            byte[] dataReduction = new byte[]{obs.dauDataReductionFactor.getByte(0)};
            obsHeaderTab.addColumn(tcpDhpu);
            obsHeaderTab.addColumn(tcpDpu);
            obsHeaderTab.addColumn(dpuCounter);
            obsHeaderTab.addColumn(swMode);
            obsHeaderTab.addColumn(swSubmode);
            obsHeaderTab.addColumn(dataReduction);
            BinaryTableHDU obsHeaderHdu = (BinaryTableHDU) Fits.makeHDU(obsHeaderTab);
            obsHeaderHdu.setColumnName(0, "tcpDhpu", "TCP Count from DHPU");
            obsHeaderHdu.setColumnName(1, "tcpDpu", "TCP Count from internal DPU");
            obsHeaderHdu.setColumnName(2, "dpuCounter", "DPU counter pre-reset");
            obsHeaderHdu.setColumnName(3, "swMode", "Software mode 0: undefined; 1: Cofiguration; 2: Operational");
            obsHeaderHdu.setColumnName(4, "swSubmode", "Software submode 0: undefined; 1: TGF search; 2: High Background; 3: Auroral Capture");
            obsHeaderHdu.setColumnName(5, "Q", "Grey-mode data reduction factor");
            obsHeaderHdu.addValue("EXTNAME", "TCP_HDR", "Observation header for one TCP");
            // EXTVER holds the observation index o, and its comment holds the record id, which is
            // the same index as text.
            obsHeaderHdu.addValue("EXTVER", o, obs.id);
            obsHeaderHdu.addValue("DATE-OBS", obs.timeLatestTcp.toFitsDate(), obs.timeLatestTcp.toString());
            f.addHDU(obsHeaderHdu);
            // Each data HDU gets the same index and id as the header, so all nine HDUs of one
            // observation share one index.
            f.addHDU(obs.totalCountRatemeters.makeFitsHDU("TOT_COUNT", o, obs.id));
            f.addHDU(obs.acceptedCountRatemeters.makeFitsHDU("ACC_COUNT", o, obs.id));
            f.addHDU(obs.calculatedBackgroundRates.makeFitsHDU("CALC_BKG", o, obs.id));
            f.addHDU(obs.triggerWindowThresholds.makeFitsHDU("TRIG_THR", o, obs.id));
            f.addHDU(obs.cztDausCurrentOffsetValues.makeFitsHDU("CZT_OFFS", o, obs.id));
            f.addHDU(obs.bgoDausCurrentOffsetValues.makeFitsHDU("BGO_OFFS", o, obs.id));
            f.addHDU(obs.pulseHeightBinnedData.makeFitsHDU("PHB_DATA", o, obs.id));
            f.addHDU(obs.timeBinnedData.makeFitsHDU("TB_DATA", o, obs.id));
        }
        // Mark the primary HDU when the end data marker shows the data is incomplete.
        if (endDataMarker.getInt() != 0) {
            // The note goes on whichever HDU sits first in the file, not on an observation HDU.
            BasicHDU mainHdu = f.getHDU(0);
            mainHdu.addValue("COMMENT", "", "Data is incomplete!!!");
        }
        return f;
    };
}
