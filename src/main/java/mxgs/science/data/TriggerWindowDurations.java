/*
 * Reads the eight 16-bit trigger window durations, four for the LED plane and then four for the
 * HED plane, and writes them as a two-row FITS table. The constructor fixes each value's offset in
 * a 128-bit block, and makeFitsHDU reads them back and pairs LED with HED by window.
 */
package mxgs.science.data;

import common.bitstring.BitString;
import common.bitstring.ReferredBitString;
import common.bitstring.StructuredBitString;

import nom.tam.fits.BasicHDU;
import nom.tam.fits.BinaryTable;
import nom.tam.fits.BinaryTableHDU;
import nom.tam.fits.Fits;
import nom.tam.fits.FitsException;

public class TriggerWindowDurations extends StructuredBitString {

    public ReferredBitString ledShort1;
    public ReferredBitString ledShort2;
    public ReferredBitString ledShort3;
    public ReferredBitString ledLong;
    public ReferredBitString hedShort1;
    public ReferredBitString hedShort2;
    public ReferredBitString hedShort3;
    public ReferredBitString hedLong;

    /**
     * LED values occupy bits 0..63 and HED values 64..127, each in the order short 1, short 2,
     * short 3, long, so the same window sits 64 bits apart in the two planes, e.g. short 3 at 32
     * for LED and 96 for HED.
     */
    public TriggerWindowDurations(BitString target, int offset) throws BitString.ReferenceError {
        super(target, offset, 128, "Trigger Window Durations", 8);
        fields[0] = ledShort1 = new StructuredBitString(this, 0, 16, "LED Short Window 1");
        fields[1] = ledShort2 = new StructuredBitString(this, 16, 16, "LED Short Window 2");
        fields[2] = ledShort3 = new StructuredBitString(this, 32, 16, "LED Short Window 3");
        fields[3] = ledLong = new StructuredBitString(this, 48, 16, "LED Long Window");
        fields[4] = hedShort1 = new StructuredBitString(this, 64, 16, "HED Short Window 1");
        fields[5] = hedShort2 = new StructuredBitString(this, 80, 16, "HED Short Window 2");
        fields[6] = hedShort3 = new StructuredBitString(this, 96, 16, "HED Short Window 3");
        fields[7] = hedLong = new StructuredBitString(this, 112, 16, "HED Long Window");
    }

    /**
     * Row 0 is LED and row 1 is HED in every column, matching the plane column, so each value
     * array must list LED first. The (short) casts keep the low 16 bits, so a field value of 40000
     * is stored as -25536.
     */
    @Override
    public BasicHDU makeFitsHDU() throws FitsException, BitString.ReferenceError {
        String[] plane = new String[]{"LED", "HED"};
        short[] short1 = new short[]{(short) this.ledShort1.getInt(), (short) this.hedShort1.getInt()};
        short[] short2 = new short[]{(short) this.ledShort2.getInt(), (short) this.hedShort2.getInt()};
        short[] short3 = new short[]{(short) this.ledShort3.getInt(), (short) this.hedShort3.getInt()};
        short[] longw = new short[]{(short) this.ledLong.getInt(), (short) this.hedLong.getInt()};

        BinaryTable btab = new BinaryTable();
        btab.addColumn(plane);
        btab.addColumn(short1);
        btab.addColumn(short2);
        btab.addColumn(short3);
        btab.addColumn(longw);
        BinaryTableHDU result = (BinaryTableHDU) Fits.makeHDU(btab);
        result.setColumnName(0, "plane", "Detector plane (LED/HED)");
        result.setColumnName(1, "short1", "Short Window 1");
        result.setColumnName(2, "short2", "Short Window 2");
        result.setColumnName(3, "short3", "Short Window 3");
        result.setColumnName(4, "long", "Long Window");
        return result;
    }

}
