/*
 * Checks the bit numbering, sign, range checks, equality and field layout of the bit string
 * classes on one six-byte array: 0x80, 0x01, then four bytes of ones.
 */
package common.bitstring;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class BitStringTest {

    private static final byte[] BYTES = {(byte) 0x80, 0x01, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff};

    @Test
    void bitZeroIsTheMostSignificantBitOfTheFirstByte() throws Exception {
        BitString bits = new RealBitString(BYTES);
        assertTrue(bits.getBit(0));
        assertFalse(bits.getBit(7));
        assertTrue(bits.getBit(15));
        assertEquals(0x8001, bits.get(0, 16));
        assertEquals(1, bits.getByte(1));
        // Bits 14 to 17 are the last two bits of 0x01 (0, 1) and the first two of 0xff (1, 1), so
        // 0111 gives 7.
        assertEquals(0x7, new ReferredBitString(bits, 14, 4).getInt());
    }

    @Test
    void thirtyTwoOnesReadMinusOne() throws Exception {
        BitString bits = new RealBitString(BYTES);
        // Thirty-two ones shifted into an int fill the sign bit, so the value read is -1, not
        // 4294967295.
        assertEquals(-1, bits.get(16, 32));
        assertEquals(-1, new ReferredBitString(bits, 16, 32).getInt());
    }

    @Test
    void referencesOutsideTheTargetThrow() throws Exception {
        BitString bits = new RealBitString(BYTES);
        // Bit 40 plus 9 bits runs to 49, one past the 48 bits of the array.
        assertThrows(BitString.ReferenceError.class, () -> new ReferredBitString(bits, 40, 9));
        assertThrows(BitString.ReferenceError.class, () -> bits.get(40, 9));
        ReferredBitString view = new ReferredBitString(bits, 8, 8);
        assertThrows(BitString.ReferenceError.class, () -> view.getBit(8));
        // A view is checked against its own length, not the target's: 4 + 5 = 9 exceeds the view's
        // 8 bits although the array has room.
        assertThrows(BitString.ReferenceError.class, () -> new ReferredBitString(view, 4, 5));
        assertEquals(0, new ReferredBitString(bits, 48, 0).getInt());
    }

    @Test
    void equalityIsByLengthAndBits() throws Exception {
        BitString bits = new RealBitString(BYTES);
        BitString ones = new RealBitString(new byte[]{(byte) 0xff, (byte) 0xff});
        StructuredBitString field = new StructuredBitString(bits, 16, 16, "Ones");
        assertEquals(ones, field);
        assertEquals(ones.hashCode(), field.hashCode());
        assertNotEquals(ones, new ReferredBitString(bits, 16, 15));
        // Same length but different bits, since bits 0 to 15 hold 0x8001.
        assertNotEquals(ones, new ReferredBitString(bits, 0, 16));
    }

    @Test
    void fieldsAreLaidOutBySizes() throws Exception {
        BitString bits = new RealBitString(BYTES);
        StructuredBitString structure = new StructuredBitString(bits, 4, 20, "Structure", new int[]{4, 8, 8});
        int[] values = new int[structure.fields.length];
        for (int i = 0; i < values.length; ++i) {
            values[i] = structure.fields[i].getInt();
        }
        // The structure starts at bit 4, so the first field is the low nibble of 0x80 and the next
        // two are exactly bytes 1 and 2.
        assertArrayEquals(new int[]{0x0, 0x01, 0xff}, values);
        // The last field would start at 12 and end at 21, past the declared 20 bits, so its view
        // throws.
        assertThrows(BitString.ReferenceError.class,
                () -> new StructuredBitString(bits, 4, 20, "Structure", new int[]{4, 8, 9}));
    }
}
