/*
 * Builds telemetry for the observation tests and reads back what the Science window makes of it.
 * Data packs fields bit by bit, czt and bgo build the 48-bit count values put into it, and packet
 * wraps hex in a listing block. listed replays such a listing through a fresh window and takes one
 * tab's rows, and saved writes a row's FITS file and reads its HDUs back. named, table, values and
 * comment then pick HDUs, columns and header comments out of them.
 */
package mxgs.science.data;

import asim.envsim.dhpu.TmReplay;
import asim.science.data.Observation;

import java.io.File;
import java.lang.reflect.Array;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.StringJoiner;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Logger;

import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import mxgs.science.gui.ScienceGui;

import nom.tam.fits.BasicHDU;
import nom.tam.fits.BinaryTableHDU;
import nom.tam.fits.Fits;

/**
 * Test helpers: observation data laid out bit by bit, TM listings, the Science window's lists and
 * the FITS files that its observations write.
 */
final class Telemetry {

    /**
     * Passed to both the replay and the window, so both log to one named logger.
     */
    static final Logger LOGGER = Logger.getLogger("test.Telemetry");

    private Telemetry() {
    }

    /**
     * Observation data of a given number of bits, zero but where a value is put.
     */
    static final class Data {

        /**
         * Holds the bits most significant first: bit n is mask 0x80 >> n % 8 of byte n / 8.
         */
        final byte[] bytes;

        /**
         * Bits past the last whole byte are dropped; the sizes used in these tests are all whole
         * bytes.
         */
        Data(int bits) {
            bytes = new byte[bits / 8];
        }

        /**
         * Writes the low length bits of value from bit offset on, highest first, so put(416, 16, 4
         * << 8 | 2) writes 00000100 then 00000010. It only sets bits and never clears them, so
         * putting over a field ORs into it: tgf().put(960, 32, 3) turns the count 2 into 3. A
         * negative value puts all ones, and a bit past the end throws
         * ArrayIndexOutOfBoundsException.
         */
        Data put(int offset, int length, long value) {
            for (int i = 0; i < length; ++i) {
                int bit = offset + i;
                if ((value >> (length - 1 - i) & 1) != 0) {
                    bytes[bit / 8] |= 0x80 >> bit % 8;
                }
            }
            return this;
        }

        /**
         * Lowercase hex of bytes fromByte up to but not including toByte, so a test can cut the
         * data into packets at any byte.
         */
        String hex(int fromByte, int toByte) {
            return HexFormat.of().formatHex(bytes, fromByte, toByte);
        }

        String hex() {
            return hex(0, bytes.length);
        }
    }

    /**
     * Packs a CZT count into 48 bits: address from bit 39, channel 7 bits from 32, pulseHeight 10
     * bits from 22, multiHit 2 bits from 20 and timeStamp the low 20. Nothing is masked, so a
     * value too wide for its field spills into the one above.
     */
    static long czt(int address, int channel, int pulseHeight, int multiHit, int timeStamp) {
        return (long) address << 39 | (long) channel << 32 | (long) pulseHeight << 22 | (long) multiHit << 20 | timeStamp;
    }

    /**
     * Packs a BGO count under the top two bits 10: address 4 bits from 42, fast 2 bits from 40,
     * fastTimeStamp 8 bits from 32, pulseHeight 12 bits from 20 and timeStamp the low 20, again
     * unmasked.
     */
    static long bgo(int address, int fast, int fastTimeStamp, int pulseHeight, int timeStamp) {
        return 2L << 46 | (long) address << 42 | (long) fast << 40 | (long) fastTimeStamp << 32
                | (long) pulseHeight << 20 | timeStamp;
    }

    /**
     * Gives one listing block ending in a blank line, the form TmReplay parses. flags are the
     * sequence flags: 3 for a whole collection in one packet, and 1, 0 and 2 for first,
     * continuation and last segment.
     */
    static String packet(int serviceType, int flags, String hex) {
        return "Data Field Header.Service Type = " + serviceType + "\nPacket Header.Sequence Flags = " + flags
                + "\nPacket Data.Observation Data = " + hex + "\n\n";
    }

    /**
     * Replays the listing to a new Science window and returns the rows of one of its tabs.
     */
    static List<Observation> listed(Path dir, int tab, String listing) throws Exception {
        // One TmReplay serves as both the DHPU link and the packet tool the window reads.
        TmReplay replay = new TmReplay(LOGGER);
        AtomicReference<ScienceGui> gui = new AtomicReference<>();
        // The window must exist before the replay, because TmReplay drops packets of any service
        // type that no handler has asked an event for.
        SwingUtilities.invokeAndWait(() -> gui.set(new ScienceGui(replay, replay, LOGGER)));
        Path file = dir.resolve("listing.tm");
        Files.writeString(file, listing);
        replay.replay(file.toFile());
        List<Observation> rows = new ArrayList<>();
        SwingUtilities.invokeAndWait(() -> {
            // Relies on the window's layout: a tabbed pane first in the content pane, and each tab
            // a panel with its list's scroll pane first.
            JTabbedPane tabs = (JTabbedPane) gui.get().getContentPane().getComponent(0);
            JScrollPane pane = (JScrollPane) ((JPanel) tabs.getComponentAt(tab)).getComponent(0);
            JList<?> list = (JList<?>) pane.getViewport().getView();
            for (int i = 0; i < list.getModel().getSize(); ++i) {
                rows.add((Observation) list.getModel().getElementAt(i));
            }
            // Disposed on the event thread once the rows are copied, so no call leaves a window
            // showing.
            gui.get().dispose();
        });
        return rows;
    }

    /**
     * Writes the observation's FITS file and reads it back.
     */
    static BasicHDU<?>[] saved(Path dir, Observation observation) throws Exception {
        File file = dir.resolve("observation.fits").toFile();
        // Every call writes to the same path, so the previous observation's file is removed first.
        file.delete();
        observation.makeFits().write(file);
        return new Fits(file).read();
    }

    /**
     * Keeps file order; an HDU without EXTNAME never matches, since equals is called on extname.
     */
    static List<BasicHDU<?>> named(BasicHDU<?>[] hdus, String extname) {
        List<BasicHDU<?>> result = new ArrayList<>();
        for (BasicHDU<?> hdu : hdus) {
            if (extname.equals(hdu.getHeader().getStringValue("EXTNAME"))) {
                result.add(hdu);
            }
        }
        return result;
    }

    static BinaryTableHDU table(BasicHDU<?>[] hdus, String extname, int extver) {
        for (BasicHDU<?> hdu : named(hdus, extname)) {
            // The default of -1 keeps an HDU with no EXTVER from matching any version these tests
            // ask for.
            if (hdu.getHeader().getIntValue("EXTVER", -1) == extver) {
                return (BinaryTableHDU) hdu;
            }
        }
        // Fails the test with the name and version sought rather than returning null.
        throw new AssertionError("No HDU " + extname + " " + extver);
    }

    /**
     * @return the values of a table's column, apart by spaces.
     */
    static String values(BinaryTableHDU table, String column) throws Exception {
        // Array reflection reads primitive and boolean column arrays alike; a table with no rows
        // gives an empty string.
        Object array = table.getColumn(column);
        StringJoiner values = new StringJoiner(" ");
        for (int i = 0; i < Array.getLength(array); ++i) {
            values.add(String.valueOf(Array.get(array, i)));
        }
        return values.toString();
    }

    static String comment(BasicHDU<?> hdu) {
        // Comment text of the first COMMENT card, or null where the header has none.
        return hdu.getHeader().findCard("COMMENT") == null ? null : hdu.getHeader().findCard("COMMENT").getComment();
    }
}
