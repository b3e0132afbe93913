/*
 * Builds auroral capture data bit by bit, then lists it, saves it as FITS and reads it back. The
 * checks show that a gap marker among the data sets ends the data and marks it incomplete, and
 * that the end TMONs after the marker are still read.
 */
package mxgs.science.data;

import static mxgs.science.data.Telemetry.comment;
import static mxgs.science.data.Telemetry.listed;
import static mxgs.science.data.Telemetry.named;
import static mxgs.science.data.Telemetry.packet;
import static mxgs.science.data.Telemetry.saved;
import static mxgs.science.data.Telemetry.table;
import static mxgs.science.data.Telemetry.values;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import asim.science.data.Observation;

import java.nio.file.Path;
import java.util.List;

import nom.tam.fits.BasicHDU;
import nom.tam.fits.BinaryTableHDU;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AuroralCaptureObservationTest {

    @Test
    void aDataSetStartingWithTheGapMarkerEndsTheDataAndTheEndTmonsFollow(@TempDir Path dir) throws Exception {
        // T_AUR 3, N_L 2 and N_H 3: data sets of 80 bits from bit 672; the third is the marker.
        Telemetry.Data data = new Telemetry.Data(672 + 160 + 32 + 256)
                .put(576, 32, 77).put(608, 16, 3).put(624, 16, 2).put(640, 16, 3);
        for (int set = 0; set < 2; ++set) {
            for (int value = 0; value < 5; ++value) {
                // Each set holds N_L + N_H = 5 values of 16 bits: set 0 holds 1 to 5 and set 1
                // holds 11 to 15, so set 1's HED values are 13 14 15.
                data.put(672 + set * 80 + value * 16, 16, 10 * set + value + 1);
            }
        }
        // Bit 832 = 672 + 2 * 80 starts the third set, and 32 ones there are the marker.
        data.put(832, 32, -1);
        for (int dau = 0; dau < 4; ++dau) {
            // The end TMONs start right after the marker at 864 = 832 + 32, 64 bits apart, with
            // first values 500 to 503.
            data.put(864 + dau * 64, 16, 500 + dau);
        }
        List<Observation> rows = listed(dir, 4, packet(168, 3, data.hex()));

        BasicHDU<?>[] hdus = saved(dir, rows.get(0));
        assertEquals("1 2", values((BinaryTableHDU) named(hdus, "LED_DATA1").get(0), "binValues"));
        assertEquals("13 14 15", values((BinaryTableHDU) named(hdus, "HED_DATA2").get(0), "binValues"));
        // No third LED data set is saved, because the marker ended the data.
        assertEquals(0, named(hdus, "LED_DATA3").size());
        assertEquals("503 0 0 0", values(table(hdus, "END_TMONS", 4), "channel"));
        assertEquals(77, hdus[0].getHeader().getIntValue("CAUR"));
        assertTrue(comment(hdus[0]).endsWith("/ Data is incomplete!!!"));
    }
}
