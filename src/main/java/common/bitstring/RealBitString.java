/*
 * Reads the bits of a byte array, numbering bit 0 as the top bit of byte 0.
 */
package common.bitstring;

/**
 * The bits of a byte array.
 */
public class RealBitString extends BitString {

    private final byte[] bytes;

    public RealBitString(byte[] bytes) {
        this.bytes = bytes;
    }

    @Override
    public int length() {
        return bytes.length * 8;
    }

    @Override
    public boolean getBit(int index) throws ReferenceError {
        if (index < 0 || index >= length()) {
            throw new ReferenceError("Bit " + index + " outside length " + length());
        }
        // For index 9, byte 9 >> 3 = 1 is shifted right by 7 - (9 & 7) = 6 and masked to one bit.
        return (bytes[index >> 3] >> (7 - (index & 7)) & 1) != 0;
    }
}
