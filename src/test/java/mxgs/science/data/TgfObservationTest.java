/*
 * Replays TGF telemetry into the window's first tab and checks its rows, the per-DAU count tables
 * and trigger flags they save, and where the count list ends. tgf builds one whole collection,
 * which the tests change with put and send as one packet or split in two.
 */
package mxgs.science.data;

import static mxgs.science.data.Telemetry.bgo;
import static mxgs.science.data.Telemetry.comment;
import static mxgs.science.data.Telemetry.czt;
import static mxgs.science.data.Telemetry.listed;
import static mxgs.science.data.Telemetry.packet;
import static mxgs.science.data.Telemetry.saved;
import static mxgs.science.data.Telemetry.table;
import static mxgs.science.data.Telemetry.values;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import asim.science.data.Observation;

import java.nio.file.Path;
import java.util.List;

import nom.tam.fits.BasicHDU;
import nom.tam.fits.BinaryTableHDU;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TgfObservationTest {

    /**
     * 1152 bits: a 32-bit time at 0, flag bits 15, 10 and 6 of the 16 at 608, a triggering BGO
     * count at 848 and the number of counts, 2, at 960. Counts of 64 bits each follow from 992
     * with their 48-bit value 16 bits in, and 32 zero bits come after the last.
     */
    private static Telemetry.Data tgf() {
        // The second count repeats this value, which the saved BGO table flags as the triggering
        // count at index 1.
        long triggering = bgo(0b1001, 1, 33, 4000, 2000);
        return new Telemetry.Data(992 + 2 * 64 + 32)
                .put(0, 32, 1_800_000_000L)
                .put(608, 16, 1 << 15 | 1 << 10 | 1 << 6)
                .put(848, 48, triggering)
                .put(960, 32, 2)
                .put(992 + 16, 48, czt(0b0000101, 9, 511, 3, 1000))
                .put(992 + 64 + 16, 48, triggering);
    }

    @Test
    void countsAndTriggerFlagsAreListedAndSavedPerDau(@TempDir Path dir) throws Exception {
        List<Observation> rows = listed(dir, 0, packet(160, 3, tgf().hex()));

        assertEquals("TGF Observation 2027-01-15 08:00:00.000 UTC", rows.get(0).toString());
        BasicHDU<?>[] hdus = saved(dir, rows.get(0));
        // The CZT count's address 0b0000101, 5, is saved in the CZT table with EXTVER 1.
        BinaryTableHDU czt = table(hdus, "CZT_COUNTS", 1);
        assertEquals("5 9 511 3 1000", values(czt, "address") + " " + values(czt, "channel") + " "
                + values(czt, "pulseHeight") + " " + values(czt, "multiHit") + " " + values(czt, "timeStamp"));
        assertNull(comment(czt));
        // The BGO count, address 9, lands in the BGO table with EXTVER 3; fast 1 reads back as OVF
        // false, fast true and valley false, and duration, which bgo never sets, reads 0.
        BinaryTableHDU bgo = table(hdus, "BGO_COUNTS", 3);
        assertEquals("9 false true false 33 4000 0 2000", values(bgo, "address") + " " + values(bgo, "OVF") + " "
                + values(bgo, "fast") + " " + values(bgo, "valley") + " " + values(bgo, "fastTimeStamp") + " "
                + values(bgo, "pulseHeight") + " " + values(bgo, "duration") + " " + values(bgo, "timeStamp"));
        assertTrue(comment(bgo).endsWith("/ Triggering Count at index 1"));
        // A CZT table with EXTVER 3 exists too but holds no count.
        assertEquals("", values(table(hdus, "CZT_COUNTS", 3), "address"));
        // The five flags read true, false, true, false, true from the three bits set at 608.
        BinaryTableHDU flags = (BinaryTableHDU) Telemetry.named(hdus, "TRG_FLAG").get(0);
        assertEquals("true false true false true", values(flags, "ledShort1") + " " + values(flags, "ledShort2")
                + " " + values(flags, "hedShort2") + " " + values(flags, "mmiaEnabled") + " " + values(flags, "mmiaReceived"));
    }

    @Test
    void countsEndWhereTheDataOrTheGapMarkerEndsThem(@TempDir Path dir) throws Exception {
        // Since put ORs, 3 replaces 2 in the count field. Only two counts fit before the trailing
        // 32 bits, which stay zero in fewer and become all ones in gap.
        Telemetry.Data fewer = tgf().put(960, 32, 3);
        Telemetry.Data gap = tgf().put(960, 32, 3).put(992 + 2 * 64, 32, -1);
        List<Observation> rows = listed(dir, 0, packet(160, 3, fewer.hex()) + packet(160, 3, gap.hex()));

        assertEquals(2, rows.size());
        // Both rows stop after two counts; only the all-ones word marks the file as incomplete.
        assertEquals(2, ((TgfObservation) rows.get(0)).detectorCounts.observations.length);
        assertEquals(2, ((TgfObservation) rows.get(1)).detectorCounts.observations.length);
        assertNull(comment(saved(dir, rows.get(0))[0]));
        assertTrue(comment(saved(dir, rows.get(1))[0]).endsWith("Data is incomplete!!!"));
    }

    @Test
    void aCollectionThatLostItsFirstSegmentIsListedAsFailed(@TempDir Path dir) throws Exception {
        Telemetry.Data data = tgf();
        // The first packet has sequence flag 0, a continuation, so the collection never gets a
        // first segment. Joined, the two parts still hold all 144 bytes, and the count field at
        // bit 960, byte 120, reads 2.
        List<Observation> rows = listed(dir, 0, packet(160, 0, data.hex(0, 70)) + packet(160, 2, data.hex(70, 144)));

        assertEquals(1, rows.size());
        assertTrue(rows.get(0).toString().endsWith(" (failed)"));
        assertEquals(2, ((TgfObservation) rows.get(0)).numberOfCounts.getInt());
    }
}
