/*
 * Packs a CZT and a BGO event into six-byte words and reads them back one call at a time from a
 * data stream, checking every field. It then expects EOFException once fewer than six bytes
 * remain.
 */
package mxgs.science.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;

import org.junit.jupiter.api.Test;

class EventDataTest {

    @Test
    void eachCallReadsOneSixByteEventUntilTheStreamEnds() throws Exception {
        // Two 48-bit events plus 16 spare bits make 14 bytes, so the third read finds only two
        // bytes.
        Telemetry.Data data = new Telemetry.Data(2 * 48 + 16)
                .put(0, 48, Telemetry.czt(5, 9, 511, 3, 1000))
                .put(48, 48, Telemetry.bgo(9, 1, 33, 4000, 2000));
        DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data.bytes));

        EventData czt = EventData.getNextEvent(stream);
        assertEquals("5 9 511 3 1000", czt.address.getInt() + " " + czt.channel.getInt() + " "
                + czt.pulseHeight.getInt() + " " + czt.multiHit.getInt() + " " + czt.timeStamp.getInt());
        EventData bgo = EventData.getNextEvent(stream);
        assertTrue(bgo.isBgo());
        // The BGO event's multiHit field has zero length, so its length is checked instead of a
        // value.
        assertEquals("9 1 33 4000 0 2000", bgo.address.getInt() + " " + bgo.fast.getInt() + " "
                + bgo.fastTimeStamp.getInt() + " " + bgo.pulseHeight.getInt() + " " + bgo.multiHit.length() + " "
                + bgo.timeStamp.getInt());
        assertThrows(EOFException.class, () -> EventData.getNextEvent(stream));
    }
}
