/*
 * Replays pulse height spectrum telemetry into the Science window's third tab and checks the FITS
 * files its rows write. Telemetry.Data lays out the bits, Telemetry.packet wraps them in listing
 * blocks, and listed, saved and named carry each collection from listing to window row to HDUs.
 */
package mxgs.science.data;

import static mxgs.science.data.Telemetry.comment;
import static mxgs.science.data.Telemetry.listed;
import static mxgs.science.data.Telemetry.named;
import static mxgs.science.data.Telemetry.packet;
import static mxgs.science.data.Telemetry.saved;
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

class PulseHeightSpectrumObservationTest {

    /**
     * Reads one channel of a spectrum HDU, whose kernel is taken to be a flat short array with one
     * entry per channel.
     */
    private static short channel(List<BasicHDU<?>> spectra, int spectrum, int channel) {
        return ((short[]) spectra.get(spectrum).getKernel())[channel];
    }

    @Test
    void theDataProvidedGivesFourOrTwelveSpectraAndAGapMarkerNone(@TempDir Path dir) throws Exception {
        // Each spectrum is 16384 bits, 1024 channels of 16 bits, after a 416-bit header, and the
        // 16 bits at 384 hold 60, read back as integrationPeriod. Spectrum s gets 100 + s in
        // channel 0 and 7 + s in channel 1023, so spectrum 3 reads 103 and 10.
        Telemetry.Data czt = new Telemetry.Data(416 + 4 * 16384 + 288).put(384, 16, 60);
        for (int s = 0; s < 4; ++s) {
            czt.put(416 + s * 16384, 16, 100 + s).put(416 + s * 16384 + 1023 * 16, 16, 7 + s);
        }
        // Twelve spectra, with the 16 bits at 400 set to 1 where czt leaves them zero; 1234 lands
        // in channel 5 of the last spectrum.
        Telemetry.Data bgo = new Telemetry.Data(416 + 12 * 16384 + 288).put(400, 16, 1)
                .put(416 + 11 * 16384 + 5 * 16, 16, 1234);
        // All 32 bits at 416 set, where the first spectrum would begin.
        Telemetry.Data gap = new Telemetry.Data(416 + 288).put(416, 32, -1);
        // The czt data is cut by bytes over sequence flags 1, 0 and 2 (first, continuation and
        // last segment), so the three packets make one row; bgo and gap each come whole with flags
        // 3.
        List<Observation> rows = listed(dir, 2, packet(164, 1, czt.hex(0, 3000)) + packet(164, 0, czt.hex(3000, 6000))
                + packet(164, 2, czt.hex(6000, czt.bytes.length)) + packet(164, 3, bgo.hex()) + packet(164, 3, gap.hex()));

        assertEquals(3, rows.size());
        BasicHDU<?>[] hdus = saved(dir, rows.get(0));
        List<BasicHDU<?>> spectra = named(hdus, "SPECTRUM");
        assertEquals(4, spectra.size());
        assertEquals(103, channel(spectra, 3, 0));
        assertEquals(10, channel(spectra, 3, 1023));
        BinaryTableHDU header = (BinaryTableHDU) named(hdus, "HEADER").get(0);
        assertEquals("60 LED", values(header, "integrationPeriod") + " " + values(header, "plane"));
        spectra = named(saved(dir, rows.get(1)), "SPECTRUM");
        assertEquals(12, spectra.size());
        assertEquals(1234, channel(spectra, 11, 5));
        hdus = saved(dir, rows.get(2));
        assertEquals(0, named(hdus, "SPECTRUM").size());
        // The gap row yields no spectra and marks the file in its first HDU's comment instead.
        assertTrue(comment(hdus[0]).endsWith("/ Data is incomplete!!!"));
    }
}
