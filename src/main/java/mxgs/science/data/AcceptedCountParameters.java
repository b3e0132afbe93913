/*
 * Maps a 160-bit block of a larger bit string onto twelve named subfields and turns their values
 * into a FITS binary table. The constructor lays out eight 16-bit pulse-height limits (short and
 * long window, lower and upper, LED then HED), followed by four 8-bit anticoincidence times.
 * makeFitsHDU reads those subfields back and writes one table row per detector plane, LED first,
 * so every column's row order matches the plane column.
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

public class AcceptedCountParameters extends StructuredBitString {

    /**
     * Each public field is also stored in fields[] at the index set in the constructor, so it can
     * be reached by name or by position.
     */
    public final ReferredBitString ledShortLower;
    public final ReferredBitString ledShortUpper;
    public final ReferredBitString ledLongLower;
    public final ReferredBitString ledLongUpper;

    public final ReferredBitString hedShortLower;
    public final ReferredBitString hedShortUpper;
    public final ReferredBitString hedLongLower;
    public final ReferredBitString hedLongUpper;

    public final ReferredBitString ledShortAnti;
    public final ReferredBitString ledLongAnti;
    public final ReferredBitString hedShortAnti;
    public final ReferredBitString hedLongAnti;

    public AcceptedCountParameters(BitString target, int offset) throws BitString.ReferenceError {

        // The length 160 equals the sum of the subfields, 8 × 16 + 4 × 8 = 160 bits; the final 12
        // sizes the fields array, and indices 0 to 11 are all filled below.
        super( target, offset, 160, "Accepted Count Parameters", 12 );

        // Offsets are relative to this block, not to the target: ledLongLower at 32 lies at offset
        // + 32 in target.
        this.fields[0] = this.ledShortLower = new StructuredBitString( this, 0, 16, "LED Short Window Lower Pulse-Height" );
        this.fields[1] = this.ledShortUpper = new StructuredBitString( this, 16, 16, "LED Short Window Upper Pulse-Height" );
        this.fields[2] = this.ledLongLower  = new StructuredBitString( this, 32, 16, "LED Long Window Lower Pulse-Height" );
        this.fields[3] = this.ledLongUpper  = new StructuredBitString( this, 48, 16, "LED Long Window Upper Pulse-Height" );

        this.fields[4] = this.hedShortLower = new StructuredBitString( this, 64, 16,  "HED Short Window Lower Pulse-Height" );
        this.fields[5] = this.hedShortUpper = new StructuredBitString( this, 80, 16, "HED Short Window Upper Pulse-Height" );
        this.fields[6] = this.hedLongLower  = new StructuredBitString( this, 96, 16, "HED Long Window Lower Pulse-Height" );
        this.fields[7] = this.hedLongUpper  = new StructuredBitString( this, 112, 16, "HED Long Window Upper Pulse-Height" );

        // The 8-bit times start at bit 128, right after the eight 16-bit limits (8 × 16 = 128).
        this.fields[8]  = this.ledShortAnti = new StructuredBitString( this, 128, 8, "LED Short Window Anticoincidence Time" );
        this.fields[9]  = this.ledLongAnti  = new StructuredBitString( this, 136, 8, "LED Long Window Anticoincidence Time" );
        this.fields[10] = this.hedShortAnti = new StructuredBitString( this, 144, 8, "HED Short Window Anticoincidence Time" );
        this.fields[11] = this.hedLongAnti  = new StructuredBitString( this, 152, 8, "HED Long Window Anticoincidence Time" );

    }

    public BasicHDU makeFitsHDU() throws FitsException, BitString.ReferenceError {

        // PLANE: LED/HED
        // SHORT_LOWER: SHORT WINDOW LOWER PULSE-HEIGHT
        // SHORT_UPPER
        // LONG_LOWER
        // LONG_UPPER
        // SHORT_ANTI: SHORT WINDOW ANTICOINCIDENCE TIME
        // LONG_ANTI

        String[] plane = { "LED", "HED" };
        // Each 16-bit limit is narrowed to a signed short, so a stored value above 32767 appears
        // negative in the table, e.g. 40000 becomes -25536.
        short[] shortLower = { (short) this.ledShortLower.getInt(), (short) this.hedShortLower.getInt() };
        short[] shortUpper = { (short) this.ledShortUpper.getInt(), (short) this.hedShortUpper.getInt() };
        short[] longLower = { (short) this.ledLongLower.getInt(), (short) this.hedLongLower.getInt() };
        short[] longUpper = { (short) this.ledLongUpper.getInt(), (short) this.hedLongUpper.getInt() };
        // Anticoincidence times are read with getByte(0) and go into byte columns; index 0 of each
        // array is LED and index 1 is HED, matching plane.
        byte[] shortAnti = { this.ledShortAnti.getByte(0), this.hedShortAnti.getByte(0) };
        byte[] longAnti = { this.ledLongAnti.getByte(0), this.hedLongAnti.getByte(0) };

        // Each array passed to addColumn becomes one two-row column, so every array must keep the
        // same LED-then-HED order.
        BinaryTable btab = new BinaryTable();
        btab.addColumn(plane);
        btab.addColumn(shortLower);
        btab.addColumn(shortUpper);
        btab.addColumn(longLower);
        btab.addColumn(longUpper);
        btab.addColumn(shortAnti);
        btab.addColumn(longAnti);

        BinaryTableHDU result = (BinaryTableHDU) Fits.makeHDU(btab);
        // Column indices follow the addColumn order above; adding or reordering a column needs the
        // same change here.
        result.setColumnName(0, "plane", "Detector plane (LED/HED)");
        result.setColumnName(1, "shortLower", "Short Window lower pulse-height");
        result.setColumnName(2, "shortUpper", "Short Window upper pulse-height");
        result.setColumnName(3, "longLower", "Long Window lower pulse-height");
        result.setColumnName(4, "longUpper", "Long Window upper pulse-height");
        result.setColumnName(5, "shortAnti", "Short Window anticoincidence time");
        result.setColumnName(6, "longAnti", "Long Window anticoincidence time");
        return result;

    }

}
