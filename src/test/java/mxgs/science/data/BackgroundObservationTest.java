/*
 * Builds background data holding two observations and an all-ones word where a third would start.
 * It then checks the listed name, the per-observation trigger threshold tables and the DATE-OBS of
 * each saved TCP header.
 */
package mxgs.science.data;

import static mxgs.science.data.Telemetry.listed;
import static mxgs.science.data.Telemetry.named;
import static mxgs.science.data.Telemetry.packet;
import static mxgs.science.data.Telemetry.saved;
import static mxgs.science.data.Telemetry.table;
import static mxgs.science.data.Telemetry.values;
import static org.junit.jupiter.api.Assertions.assertEquals;

import asim.science.data.Observation;

import java.nio.file.Path;
import java.util.List;

import nom.tam.fits.BasicHDU;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BackgroundObservationTest {

    @Test
    void eachObservationKeepsItsOwnThresholdsAndAnIncompleteOneIsLeftOut(@TempDir Path dir) throws Exception {
        Telemetry.Data data = new Telemetry.Data(896 + 3 * 2368 + 32);
        for (int o = 0; o < 2; ++o) {
            // Observations lie 2368 bits apart from bit 896. Each sets its seconds and two
            // threshold bytes, 5 and 6 for the first and 7 and 8 for the second.
            int base = 896 + o * 2368;
            data.put(base, 32, 1_800_000_000L + o).put(base + 528, 8, 5 + 2 * o).put(base + 528 + 40, 8, 6 + 2 * o);
        }
        // Only a word of ones stands where the third observation would start, so only two TRIG_THR
        // tables are expected.
        data.put(896 + 2 * 2368, 32, -1);
        List<Observation> rows = listed(dir, 1, packet(162, 3, data.hex()));

        assertEquals("Background Observation 2027-01-15 08:00:00.000 UTC", rows.get(0).toString());
        BasicHDU<?>[] hdus = saved(dir, rows.get(0));
        assertEquals(2, named(hdus, "TRIG_THR").size());
        assertEquals("5 6", values(table(hdus, "TRIG_THR", 0), "short1"));
        assertEquals("7 8", values(table(hdus, "TRIG_THR", 1), "short1"));
        assertEquals("2027-01-15T08:00:01.000", table(hdus, "TCP_HDR", 1).getHeader().getStringValue("DATE-OBS"));
    }
}
