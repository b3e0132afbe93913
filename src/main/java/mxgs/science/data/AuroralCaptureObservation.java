/*
 * Parses one auroral capture observation from a raw byte array into named bit fields and exports
 * them as a FITS file. The constructor lays out a fixed header (time stamps, four start TMON
 * blocks, bin boundaries, bin sizes, threshold, duration and LED/HED value counts), reads the
 * duration and counts to size the binned data, and scans for a -1 end marker so the sets stop
 * before the first one that starts with it. The end marker and four end TMON blocks are then
 * placed right after the kept data. The nested classes model each part and build FITS tables, and
 * makeFits gathers these into HDUs. PanelInterface hooks collector completion events to
 * AddObservation, which parses each completed observation and appends it to a shared list.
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

public class AuroralCaptureObservation extends Observation {

    public final InternalTmons startDau1InternalTmons;
    public final InternalTmons startDau2InternalTmons;
    public final InternalTmons startDau3InternalTmons;
    public final InternalTmons startDau4InternalTmons;
    public final PulseHeightBinBoundaries pulseHeightBinBoundaries;
    public final TemporalBinSizes temporalBinSizes;
    public final StructuredBitString auroralCaptureThreshold;
    public final StructuredBitString auroralCaptureDuration; // T_AUR
    public final StructuredBitString numberOfLedBinnedValues; // N_L
    public final StructuredBitString numberOfHedBinnedValues; // N_H
    public final BinnedData binnedData;
    /**
     * A 32-bit word right after the last kept data set; makeFits marks the data as incomplete when
     * it is nonzero.
     */
    public final StructuredBitString endDataMarker;
    public final InternalTmons endDau1InternalTmons;
    public final InternalTmons endDau2InternalTmons;
    public final InternalTmons endDau3InternalTmons;
    public final InternalTmons endDau4InternalTmons;

    public AuroralCaptureObservation(byte[] data, boolean failed, Logger logger) throws BitString.Error {

        // 18 sizes the fields array; indices 0 to 17 are each assigned below.
        super(data, "Auroral Capture Observation", 18, failed, logger);

        this.fields[0] = this.timeLatestTcp = new TimeTcp(this, 0, "Time Latest TCP");
        this.fields[1] = this.observationTime = new ObservationTime(this, 64);
        // Each internal TMON block is 64 bits, so the four start blocks occupy bits 128 to 383.
        this.fields[2] = this.startDau1InternalTmons = new InternalTmons(this, 128, "Start DAU 1");
        this.fields[3] = this.startDau2InternalTmons = new InternalTmons(this, 192, "Start DAU 2");
        this.fields[4] = this.startDau3InternalTmons = new InternalTmons(this, 256, "Start DAU 3");
        this.fields[5] = this.startDau4InternalTmons = new InternalTmons(this, 320, "Start DAU 4");

        // The bin boundaries take 176 bits (384 to 559) and the temporal bin sizes 16 bits (560 to
        // 575), so the threshold begins at 576.
        this.fields[6] = this.pulseHeightBinBoundaries = new PulseHeightBinBoundaries(this, 384);
        this.fields[7] = this.temporalBinSizes = new TemporalBinSizes(this, 560);

        this.fields[8]  = this.auroralCaptureThreshold = new StructuredBitString(this, 576, 32, "Auroral Capture Threshold");
        this.fields[9]  = this.auroralCaptureDuration = new StructuredBitString(this, 608, 16, "Auroral Capture Duration");
        this.fields[10] = this.numberOfLedBinnedValues = new StructuredBitString(this, 624, 16, "Number of LED Binned Values");
        this.fields[11] = this.numberOfHedBinnedValues = new StructuredBitString(this, 640, 16, "Number of HED Binned Values");

        logger.log(Level.INFO, "{0}", this.length());
        logger.log(Level.INFO, "{0}", this.auroralCaptureDuration);
        logger.log(Level.INFO, "{0}", this.numberOfLedBinnedValues);
        logger.log(Level.INFO, "{0}", this.numberOfHedBinnedValues);

        // These three header values size the binned data: up to nSec data sets, each holding nLed
        // and then nHed 16-bit values.
        int nSec = this.auroralCaptureDuration.getInt();
        int nLed = this.numberOfLedBinnedValues.getInt();
        int nHed = this.numberOfHedBinnedValues.getInt();

        // Stop at the first data set that starts with the end marker
        for( int i=0; i<nSec; i++ ) {
            System.out.println(i*(nLed+nHed)*16);
            // A 32-bit read of -1 (all bits set) at the start of set i marks the end; setting nSec
            // to i makes the loop test fail next, so the first marker wins. Example: nLed = nHed =
            // 10 gives 320-bit sets, so set 2 is checked at bit 672 + 640 = 1312.
            if( -1 == this.get( 672+i*(nLed+nHed)*16, 32 ) ) {
                nSec = i;
            }
        }

        // BinnedData reports only the length of the sets it kept, so the trailing fields follow
        // the last real set; e.g. 3 sets of 320 bits put the end marker at 672 + 960 = 1632.
        this.fields[12] = this.binnedData = new BinnedData( this, 672, nSec, nLed, nHed );
        this.fields[13] = this.endDataMarker = new StructuredBitString(this, 672+this.binnedData.length(), 32, "Data End Marker");
        // After the 32-bit end marker come four 64-bit TMON blocks at +32, +96, +160 and +224.
        this.fields[14] = this.endDau1InternalTmons = new InternalTmons( this, 672+this.binnedData.length()+32, "End DAU 1" );
        this.fields[15] = this.endDau2InternalTmons = new InternalTmons( this, 672+this.binnedData.length()+96, "End DAU 2" );
        this.fields[16] = this.endDau3InternalTmons = new InternalTmons( this, 672+this.binnedData.length()+160, "End DAU 3" );
        this.fields[17] = this.endDau4InternalTmons = new InternalTmons( this, 672+this.binnedData.length()+224, "End DAU 4" );

    }

    /**
     * Builds the FITS file in a fixed order: start TMONs for DAU 1 to 4, bin boundaries, temporal
     * bin sizes, one LED and one HED HDU per kept data set, then end TMONs.
     */
    @Override
    public Fits makeFits() throws FitsException, BitString.ReferenceError, IOException {

        Fits f = new Fits();

        // TMONs

        f.addHDU(this.startDau1InternalTmons.makeFitsHDU("START_TMONS", 1));
        f.addHDU(this.startDau2InternalTmons.makeFitsHDU("START_TMONS", 2));
        f.addHDU(this.startDau3InternalTmons.makeFitsHDU("START_TMONS", 3));
        f.addHDU(this.startDau4InternalTmons.makeFitsHDU("START_TMONS", 4));

        // PH Bins

        f.addHDU(this.pulseHeightBinBoundaries.makeFitsHDU("BIN_BOUNDS"));

        // T Bins

        f.addHDU(this.temporalBinSizes.makeFitsHDU("T_BIN_SIZES"));

        // Data

        BasicHDU mainHdu = f.getHDU(0);
        // Threshold and duration are written as CAUR and TAUR into the header of the HDU at index
        // 0 of the file.
        mainHdu.addValue("CAUR", this.auroralCaptureThreshold.getInt(), "Auroral Capture Threshold");
        mainHdu.addValue("TAUR", this.auroralCaptureDuration.getInt(), "Auroral Capture Duration");

        // HDU names count from 1 (LED_DATA1, HED_DATA1, ...), while each BinnedDataSet id counts
        // from 0.
        for (int o = 0; o < this.binnedData.dataSet.length; o++) {
            BinnedDataSet data = this.binnedData.dataSet[o];
            f.addHDU(data.ledBinValues.makeFitsHDU("LED_DATA" + (o + 1)));
            f.addHDU(data.hedBinValues.makeFitsHDU("HED_DATA" + (o + 1)));
        }

        // A nonzero end marker only adds a header comment; the data HDUs already added stay in the
        // file.
        if( this.endDataMarker.getInt() != 0 ) {
            mainHdu.addValue("COMMENT", "", "Data is incomplete!!!");
        }

        // End-TMONs

        f.addHDU(this.endDau1InternalTmons.makeFitsHDU("END_TMONS", 1));
        f.addHDU(this.endDau2InternalTmons.makeFitsHDU("END_TMONS", 2));
        f.addHDU(this.endDau3InternalTmons.makeFitsHDU("END_TMONS", 3));
        f.addHDU(this.endDau4InternalTmons.makeFitsHDU("END_TMONS", 4));

        return f;

    }

    /**
     * Layout: ten 8-bit LED lower bounds, one LED upper bound, then the same for HED, 2 × 88 = 176
     * bits in all.
     */
    public class PulseHeightBinBoundaries extends StructuredBitString {

        public final StructuredBitString ledLower;
        public final StructuredBitString ledUpper;
        public final StructuredBitString hedLower;
        public final StructuredBitString hedUpper;

        public PulseHeightBinBoundaries(BitString target, int offset) throws BitString.ReferenceError {

            super(target, offset, 176, "Pulse-Height Bin Boundaries", 4);

            this.fields[0] = this.ledLower = new StructuredBitString(this, 0, 80, "LED Lower Boundaries", new int[]{8,8,8,8,8,8,8,8,8,8});
            this.fields[1] = this.ledUpper = new StructuredBitString(this, 80, 8, "LED Upper Boundary");

            this.fields[2] = this.hedLower = new StructuredBitString(this, 88, 80, "HED Lower Boundaries", new int[]{8,8,8,8,8,8,8,8,8,8});
            this.fields[3] = this.hedUpper = new StructuredBitString(this, 168, 8, "HED Upper Boundary");

        }

        /**
         * Puts the ten lower bounds in rows 0 to 9 and the upper bound in row 10 of each column;
         * values are narrowed to signed bytes, so 200 is stored as -56.
         */
        public BasicHDU makeFitsHDU() throws FitsException {

            byte[] ledTab = new byte[11];
            byte[] hedTab = new byte[11];
            for( int i=0; i<10; i++ ) {
                ledTab[i] = (byte) this.ledLower.fields[i].getInt();
                hedTab[i] = (byte) this.hedLower.fields[i].getInt();
            }
            ledTab[10] = (byte) this.ledUpper.getInt();
            hedTab[10] = (byte) this.hedUpper.getInt();

            BinaryTable btab = new BinaryTable();
            btab.addColumn(ledTab);
            btab.addColumn(hedTab);

            BinaryTableHDU result = (BinaryTableHDU) Fits.makeHDU(btab);
            result.setColumnName(0, "ledBinBoundaries", "LED pulse-height bin boundaries");
            result.setColumnName(1, "hedBinBoundaries", "HED pulse-height bin boundaries");
            return result;

        }

    }

    /**
     * Two 8-bit bin sizes, LED first; makeFitsHDU writes them as a one-row, two-column table.
     */
    public class TemporalBinSizes extends StructuredBitString {

        public final StructuredBitString ledBinSize;
        public final StructuredBitString hedBinSize;

        public TemporalBinSizes(BitString target, int offset) throws BitString.ReferenceError {

            super(target, offset, 16, "Temporal Bin Sizes", 2);

            this.fields[0] = this.ledBinSize = new StructuredBitString(this, 0, 8, "LED Bin Sizes");
            this.fields[1] = this.hedBinSize = new StructuredBitString(this, 8, 8, "HED Bin Sizes");

        }

        public BasicHDU makeFitsHDU() throws FitsException {

            byte[] ledTab = { (byte) this.ledBinSize.getInt() };
            byte[] hedTab = { (byte) this.hedBinSize.getInt() };

            BinaryTable btab = new BinaryTable();
            btab.addColumn(ledTab);
            btab.addColumn(hedTab);

            BinaryTableHDU result = (BinaryTableHDU) Fits.makeHDU(btab);
            result.setColumnName(0, "ledBinSize", "LED Temporal Bin Size");
            result.setColumnName(1, "hedBinSize", "HED Temporal Bin Size");
            return result;
        }

    }

    /**
     * The total length is counted as 16 bits per entry of sizes, and BinnedDataSet passes arrays
     * filled with 16.
     */
    public static class BinDataValues extends StructuredBitString {

        public BinDataValues( BitString target, int offset, String id, int[] sizes ) throws BitString.ReferenceError {
            super( target, offset, sizes.length*16, id, sizes );
        }

        /**
         * Writes one short per subfield into a single column, so the table has as many rows as bin
         * values; values above 32767 turn negative.
         */
        public BasicHDU makeFitsHDU() throws FitsException {

            short[] values = new short[fields.length];
            for( int i=0; i<values.length; i++ ) {
                values[i] = (short) this.fields[i].getInt();
            }

            BinaryTable btab = new BinaryTable();
            btab.addColumn(values);

            BinaryTableHDU result = (BinaryTableHDU) Fits.makeHDU(btab);
            result.setColumnName(0, "binValues", this.id+" Bin Values");
            return result;

        }

    }

    /**
     * One time step of binned data: nLed 16-bit LED values followed directly by nHed HED values,
     * the HED part starting at bit nLed × 16.
     */
    public static class BinnedDataSet extends StructuredBitString {

        public final StructuredBitString ledBinValues;
        public final StructuredBitString hedBinValues;

        public BinnedDataSet(BitString target, int offset, int nLed, int nHed, int sec) throws BitString.ReferenceError {

            super(target, offset, (nLed+nHed)*16, "#"+sec, 2);

            int[] ledSizes = new int[nLed]; Arrays.fill( ledSizes, 16 );
            int[] hedSizes = new int[nHed]; Arrays.fill( hedSizes, 16 );

            this.fields[0] = this.ledBinValues = new BinDataValues(this, 0, "LED", ledSizes);
            this.fields[1] = this.hedBinValues = new BinDataValues(this, nLed*16, "HED", hedSizes);

        }

    }

    public static class BinnedData extends StructuredBitString {

        public final BinnedDataSet[] dataSet;
        private int actualLength;

        public BinnedData( BitString target, int offset, int nSec, int nLed, int nHed ) throws BitString.ReferenceError {

            // The declared length runs from offset to 256 bits short of the target's end; length()
            // below reports actualLength instead, and that value places the fields after this
            // block.
            super(target, offset, target.length()-offset-256, "Binned Data", nSec );

            this.actualLength = nSec*(nLed+nHed)*16;
            this.dataSet = new BinnedDataSet[nSec];

            for( int i=0; i<nSec; i++ ) {
                // Repeats the marker scan relative to this block; if a marker is hit, actualLength
                // is cut to the sets before it, and later entries of dataSet and fields stay null.
                if( -1 == this.get( i*(nLed+nHed)*16, 32 ) ) {
                    this.actualLength = i*(nLed+nHed)*16;
                    break;
                }
                this.fields[i] = this.dataSet[i] = new BinnedDataSet( this, i*(nLed+nHed)*16, nLed, nHed, i );
            }

        }

        @Override
        public int length() {
            return this.actualLength;
        }

    }

    /** Get an AuroralCaptureObservation from the collector. */
    public static AuroralCaptureObservation getObservation( CollectObservation collector ) throws Exception {
        // The collector supplies the raw bytes, its failed flag and its logger, all passed
        // straight to the constructor.
        return new AuroralCaptureObservation( collector.getObservation(), collector.isFailed(), collector.logger );
    }

    /**
     * On each callback, takes entry 0 out of the collector, parses it, and appends the result to
     * the shared observations list.
     */
    private static class AddObservation implements EventHandlerInterface {
        protected final ObservationCollector collector;
        protected final List<Observation> observations;

        public AddObservation(ObservationCollector collector, List<Observation> observations) {
            this.observations = observations;
            this.collector = collector;
        }

        @Override
        public void callback( Event source ) throws Exception {
            this.observations.add( AuroralCaptureObservation.getObservation( this.collector.remove(0) ) );
        }
    }

    public static class PanelInterface extends Observation.PanelInterface {

        public PanelInterface(DHPUUserInterface dhpu, PacketToolIf pt, Logger parentLogger) {

            super(dhpu, pt, new String[]{"168"}, parentLogger);

            // Each completed collection fires completedEvent, so AddObservation turns it into an
            // AuroralCaptureObservation in observations.
            this.collector.completedEvent.addHandler(new AddObservation(this.collector, this.observations));

        }

    }

}
