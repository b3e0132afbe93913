package common.bitstring;

import nom.tam.fits.BasicHDU;
import nom.tam.fits.FitsException;

/**
 * A named bit string made of fields, each a view of some of its bits.
 */
public class StructuredBitString extends ReferredBitString {

    public String id;
    public final ReferredBitString[] fields;

    public StructuredBitString(BitString target, int offset, int length, String id) throws ReferenceError {
        this(target, offset, length, id, 0);
    }

    /**
     * The subclass fills the numberOfFields fields.
     */
    public StructuredBitString(BitString target, int offset, int length, String id, int numberOfFields)
            throws ReferenceError {
        super(target, offset, length);
        this.id = id;
        this.fields = new ReferredBitString[numberOfFields];
    }

    /**
     * Lays plain fields of the given sizes one after another.
     */
    public StructuredBitString(BitString target, int offset, int length, String id, int[] sizes)
            throws ReferenceError {
        this(target, offset, length, id, sizes.length);
        int fieldOffset = 0;
        for (int i = 0; i < sizes.length; ++i) {
            fields[i] = new ReferredBitString(this, fieldOffset, sizes[i]);
            fieldOffset += sizes[i];
        }
    }

    /**
     * Each structure that is written to FITS gives its own HDU.
     */
    public BasicHDU makeFitsHDU() throws FitsException, ReferenceError {
        throw new FitsException("No FITS HDU for " + id);
    }

    public BasicHDU makeFitsHDU(String extname) throws FitsException, ReferenceError {
        BasicHDU hdu = makeFitsHDU();
        hdu.addValue("EXTNAME", extname, id);
        return hdu;
    }

    public BasicHDU makeFitsHDU(String extname, int extver) throws FitsException, ReferenceError {
        return makeFitsHDU(extname, extver, "");
    }

    public BasicHDU makeFitsHDU(String extname, int extver, String comment) throws FitsException, ReferenceError {
        BasicHDU hdu = makeFitsHDU(extname);
        hdu.addValue("EXTVER", extver, comment);
        return hdu;
    }

    @Override
    public String toString() {
        return id + " = " + getInt();
    }
}
