/*
 * Decodes one 48-bit event whose layout depends on its 2-bit flag. Flag 0 gives a 7-bit address
 * and channel, a 10-bit pulse height and 2-bit multi-hit; other flags give a 4-bit address,
 * overflow, fast and valley bits, then either a 6-bit fast time stamp and 12-bit pulse height or,
 * on overflow, a 12-bit duration. Fields that a layout lacks get zero length.
 */
package mxgs.science.data;

import common.bitstring.BitString;
import common.bitstring.RealBitString;
import common.bitstring.ReferredBitString;

import java.io.DataInputStream;
import java.io.IOException;

public class EventData extends ReferredBitString {

    public final BitString flagBits = new ReferredBitString(this, 0, 2);
    /**
     * Initializers run after super() in declaration order, so flagBits, and later ovf, are
     * readable here.
     */
    public final BitString address = new ReferredBitString(this, 2, flagBits.getInt() == 0 ? 7 : 4);
    public final BitString channel = new ReferredBitString(this, 9, flagBits.getInt() == 0 ? 7 : 0);
    public final BitString multiHit;
    public final BitString ovf = new ReferredBitString(this, 6, flagBits.getInt() == 0 ? 0 : 1);
    public final BitString fast = new ReferredBitString(this, 7, flagBits.getInt() == 0 ? 0 : 1);
    public final BitString valley = new ReferredBitString(this, 8, flagBits.getInt() == 0 ? 0 : 1);
    public final BitString fastTimeStamp = new ReferredBitString(this, 10, flagBits.getInt() == 0 ? 0 : ovf.getBit(0) ? 0 : 6);
    public final BitString pulseHeight = new ReferredBitString(this, 16, flagBits.getInt() == 0 ? 10 : ovf.getBit(0) ? 0 : 12);
    public final BitString duration = new ReferredBitString(this, 16, flagBits.getInt() == 0 ? 0 : ovf.getBit(0) ? 12 : 0);
    public final BitString timeStamp;

    public EventData(byte[] bytes) throws ReferenceError {
        this(new RealBitString(bytes));
    }

    public EventData(BitString target) throws ReferenceError {
        super(target, 0, 6 * 8);
        multiHit = new ReferredBitString(this, 26, flagBits.getInt() == 0 ? 2 : 0);
        timeStamp = new ReferredBitString(this, 28, 20);
    }

    public final boolean isBgo() {
        return flagBits.getInt() == 2;
    }

    public static EventData getNextEvent(DataInputStream istream) throws IOException, ReferenceError {
        byte[] bytes = new byte[6];
        // Blocks until all 6 bytes are read, and throws EOFException if the stream ends first.
        istream.readFully(bytes);
        return new EventData(bytes);
    }
}
