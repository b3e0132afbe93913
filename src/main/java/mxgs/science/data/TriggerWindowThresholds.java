/*
 * Reads the LED and HED trigger window thresholds from an 80-bit block and writes them as a
 * two-row FITS table with the same column names as the durations table. Short window thresholds
 * are 8 bits and long window thresholds 16 bits, and the table column types follow those widths.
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

public class TriggerWindowThresholds
        extends StructuredBitString {

    public ReferredBitString ledShort1;
    public ReferredBitString ledShort2;
    public ReferredBitString ledShort3;
    public ReferredBitString ledLong;
    public ReferredBitString hedShort1;
    public ReferredBitString hedShort2;
    public ReferredBitString hedShort3;
    public ReferredBitString hedLong;

    /**
     * Each plane takes 40 bits: three 8-bit short thresholds then a 16-bit long one, so LED spans
     * 0..39 and HED 40..79, e.g. HED short 2 at 40 + 8 = 48 and HED long at 40 + 24 = 64.
     */
    public TriggerWindowThresholds(BitString target, int offset) throws BitString.ReferenceError {
        super(target, offset, 80, "Trigger Window Thresholds", 8);
        fields[0] = ledShort1 = new StructuredBitString(this, 0, 8, "LED Short Window 1");
        fields[1] = ledShort2 = new StructuredBitString(this, 8, 8, "LED Short Window 2");
        fields[2] = ledShort3 = new StructuredBitString(this, 16, 8, "LED Short Window 3");
        fields[3] = ledLong = new StructuredBitString(this, 24, 16, "LED Long Window");
        fields[4] = hedShort1 = new StructuredBitString(this, 40, 8, "HED Short Window 1");
        fields[5] = hedShort2 = new StructuredBitString(this, 48, 8, "HED Short Window 2");
        fields[6] = hedShort3 = new StructuredBitString(this, 56, 8, "HED Short Window 3");
        fields[7] = hedLong = new StructuredBitString(this, 64, 16, "HED Long Window");
    }

    /**
     * Row 0 is LED and row 1 is HED, matching the plane column. The byte casts keep the low 8
     * bits, so a threshold of 200 is stored as -56; the long thresholds use short, where 40000
     * becomes -25536.
     */
    @Override
    public BasicHDU makeFitsHDU() throws FitsException, BitString.ReferenceError {
        String[] plane = new String[]{"LED", "HED"};
        byte[] short1 = new byte[]{(byte) this.ledShort1.getInt(), (byte) this.hedShort1.getInt()};
        byte[] short2 = new byte[]{(byte) this.ledShort2.getInt(), (byte) this.hedShort2.getInt()};
        byte[] short3 = new byte[]{(byte) this.ledShort3.getInt(), (byte) this.hedShort3.getInt()};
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
