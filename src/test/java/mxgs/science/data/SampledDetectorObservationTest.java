/*
 * Replays one sampled detector counts packet holding two TCP blocks into the window's fourth tab.
 * It checks that each block saves its own header, CZT and BGO tables, numbered by EXTVER in block
 * order.
 */
package mxgs.science.data;

import static mxgs.science.data.Telemetry.bgo;
import static mxgs.science.data.Telemetry.czt;
import static mxgs.science.data.Telemetry.listed;
import static mxgs.science.data.Telemetry.packet;
import static mxgs.science.data.Telemetry.saved;
import static mxgs.science.data.Telemetry.table;
import static mxgs.science.data.Telemetry.values;
import static org.junit.jupiter.api.Assertions.assertEquals;

import asim.science.data.Observation;

import java.nio.file.Path;
import java.util.List;

import nom.tam.fits.BasicHDU;
import nom.tam.fits.BinaryTableHDU;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SampledDetectorObservationTest {

    /**
     * Joins the five CZT columns in one line so that a whole count compares with one string.
     */
    private static String counts(BinaryTableHDU czt) throws Exception {
        return values(czt, "address") + " " + values(czt, "channel") + " " + values(czt, "pulseHeight") + " "
                + values(czt, "multiHit") + " " + values(czt, "timeStamp");
    }

    @Test
    void eachTcpHasItsOwnTablesOfCounts(@TempDir Path dir) throws Exception {
        // The first block starts at bit 256 and the second 288 bits later at 544. In each block a
        // 32-bit time leads, the 16 bits at +160 pack samplingRatio 4 above Q 2, the 32 bits at
        // +192 give the number of counts, and each 64-bit count carries its 48-bit value 16 bits
        // in. The second block's two counts are one CZT and one BGO.
        Telemetry.Data data = new Telemetry.Data(256 + 288 + 352 + 32)
                .put(256, 32, 1_800_000_000L).put(256 + 160, 16, 4 << 8 | 2).put(256 + 192, 32, 1)
                .put(256 + 224 + 16, 48, czt(33, 3, 200, 3, 500))
                .put(544, 32, 1_800_000_001L).put(544 + 192, 32, 2)
                .put(544 + 224 + 16, 48, czt(2, 4, 201, 1, 600))
                .put(544 + 288 + 16, 48, bgo(3, 0, 5, 3000, 700));
        List<Observation> rows = listed(dir, 3, packet(166, 3, data.hex()));

        // The row's time is the first block's 32-bit time, 1800000000 seconds since the Unix
        // epoch.
        assertEquals("Sampled Detector Counts Observation 2027-01-15 08:00:00.000 UTC", rows.get(0).toString());
        BasicHDU<?>[] hdus = saved(dir, rows.get(0));
        BinaryTableHDU header = table(hdus, "TCP_HDR", 0);
        assertEquals("4 2", values(header, "samplingRatio") + " " + values(header, "Q"));
        assertEquals("33 3 200 3 500", counts(table(hdus, "CZT_COUNTS", 0)));
        // The first block has only its CZT count, so its BGO table is empty and the column joins
        // to an empty string.
        assertEquals("", values(table(hdus, "BGO_COUNTS", 0), "pulseHeight"));
        assertEquals("2 4 201 1 600", counts(table(hdus, "CZT_COUNTS", 1)));
        assertEquals("3000 700", values(table(hdus, "BGO_COUNTS", 1), "pulseHeight") + " "
                + values(table(hdus, "BGO_COUNTS", 1), "timeStamp"));
        // The second block's time, one second later, becomes that block's header DATE-OBS.
        assertEquals("2027-01-15T08:00:01.000", table(hdus, "TCP_HDR", 1).getHeader().getStringValue("DATE-OBS"));
    }
}
