package common.bitstring;

/**
 * A view of length bits of a target bit string from an offset.
 */
public class ReferredBitString extends BitString {

    private final BitString target;
    private final int offset;
    /**
     * The declared length. Subclasses that measure themselves override length(); they read this one
     * through super.length().
     */
    private final int declaredLength;

    public ReferredBitString(BitString target, int offset, int length) throws ReferenceError {
        if (offset < 0 || length < 0 || offset + length > target.length()) {
            throw new ReferenceError("Bits " + offset + " to " + (offset + length) + " outside length " + target.length());
        }
        this.target = target;
        this.offset = offset;
        this.declaredLength = length;
    }

    @Override
    public int length() {
        return declaredLength;
    }

    @Override
    public boolean getBit(int index) throws ReferenceError {
        if (index < 0 || index >= length()) {
            throw new ReferenceError("Bit " + index + " outside length " + length());
        }
        return target.getBit(offset + index);
    }
}
