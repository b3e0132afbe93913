package common.bitstring;

/**
 * A string of bits. Bit 0 is the most significant bit of the first byte.
 */
public abstract class BitString {

    /**
     * Base of the errors made by bit strings.
     */
    public static class Error extends Exception {

        public Error(String message) {
            super(message);
        }
    }

    /**
     * A reference to bits that lie outside a bit string.
     */
    public static class ReferenceError extends Error {

        public ReferenceError(String message) {
            super(message);
        }
    }

    public abstract int length();

    public abstract boolean getBit(int index) throws ReferenceError;

    /**
     * @return the bits from offset, most significant first; of more than 32 bits the last 32 stay.
     * @throws ReferenceError when the range leaves this string.
     */
    public int get(int offset, int length) throws ReferenceError {
        if (offset < 0 || length < 0 || offset + length > length()) {
            throw new ReferenceError("Bits " + offset + " to " + (offset + length) + " outside length " + length());
        }
        int value = 0;
        for (int i = 0; i < length; ++i) {
            value = value << 1 | (getBit(offset + i) ? 1 : 0);
        }
        return value;
    }

    /**
     * @return all the bits of this string as by get(0, length()).
     */
    public int getInt() {
        try {
            return get(0, length());
        } catch (ReferenceError ex) {
            throw new IllegalStateException(ex);
        }
    }

    /**
     * @return bits 8 * index to 8 * index + 7.
     */
    public byte getByte(int index) throws ReferenceError {
        return (byte) get(8 * index, 8);
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof BitString) || ((BitString) other).length() != length()) {
            return false;
        }
        try {
            for (int i = 0; i < length(); ++i) {
                if (getBit(i) != ((BitString) other).getBit(i)) {
                    return false;
                }
            }
        } catch (ReferenceError ex) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        return 31 * length() + getInt();
    }
}
