/*
 * Drives real ScienceGui windows: starting through main with a listing, and saving the window's
 * bounds to a properties file on closing and restoring them on opening. newGui builds a window on
 * the event thread and waits for the window system to settle before a test moves it. The
 * properties file is deleted after every test, and also before the tests that need a window packed
 * at its default size.
 */
package mxgs.science.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import asim.envsim.dhpu.TmReplay;

import common.RecordingHandler;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Robot;
import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Runs in the working directory that surefire sets under target/, where the window keeps its
 * properties file.
 */
class ScienceGuiTest {

    private static final Logger LOGGER = Logger.getLogger("test.ScienceGuiTest");
    /**
     * The window keeps its bounds in a file named after its runtime class in the working
     * directory, so this is the file a plain ScienceGui reads and writes.
     */
    private final File properties = new File(ScienceGui.class.getName() + ".properties");

    @AfterEach
    void removeProperties() {
        // Keeps one test's saved bounds from being restored by the next.
        properties.delete();
    }

    private static ScienceGui newGui() throws Exception {
        TmReplay replay = new TmReplay(LOGGER);
        AtomicReference<ScienceGui> gui = new AtomicReference<>();
        // Built on the event thread, as Swing requires, with one TmReplay standing in for both the
        // DHPU link and the packet tool.
        SwingUtilities.invokeAndWait(() -> gui.set(new ScienceGui(replay, replay, LOGGER)));
        // The window system reports the packed bounds late; a report that comes after the bounds
        // a test sets would undo them.
        new Robot().waitForIdle();
        return gui.get();
    }

    @Test
    void theStartListsTheObservationsOfTheListingsNamed() throws Exception {
        // main gets the path of an example listing to replay; the basedir system property locates
        // the examples directory.
        ScienceGui.main(new String[]{Path.of(System.getProperty("basedir"), "examples", "tgf-and-events.tm").toString()});

        // Frame.getFrames also returns windows that other tests disposed, so only a visible
        // ScienceGui counts; orElseThrow fails the test if main showed none.
        ScienceGui gui = (ScienceGui) Arrays.stream(Frame.getFrames())
                .filter(frame -> frame instanceof ScienceGui && frame.isVisible()).findFirst().orElseThrow();
        AtomicInteger rows = new AtomicInteger();
        SwingUtilities.invokeAndWait(() -> {
            JTabbedPane tabs = (JTabbedPane) gui.getContentPane().getComponent(0);
            JScrollPane pane = (JScrollPane) ((JPanel) tabs.getComponentAt(0)).getComponent(0);
            rows.set(((JList<?>) pane.getViewport().getView()).getModel().getSize());
            gui.dispose();
        });
        // The listing's observations give one row in the first tab.
        assertEquals(1, rows.get());
    }

    @Test
    void closingSavesLocationAndSizeAndANewWindowRestoresThem() throws Exception {
        // Without a saved file, the first window keeps its packed bounds.
        properties.delete();
        ScienceGui gui = newGui();
        AtomicBoolean closed = new AtomicBoolean();
        gui.closedEvent.addHandler(source -> closed.set(true));
        // Moves and resizes on the event thread; waitForIdle lets the window system take the new
        // bounds before closing saves them.
        SwingUtilities.invokeAndWait(() -> gui.setBounds(40, 50, 520, 330));
        new Robot().waitForIdle();
        // Dispatches the closing event directly, as a close request from the window manager would;
        // closing raises closedEvent and writes the properties.
        SwingUtilities.invokeAndWait(() -> gui.dispatchEvent(new WindowEvent(gui, WindowEvent.WINDOW_CLOSING)));

        assertTrue(closed.get());
        Properties saved = new Properties();
        saved.load(Files.newInputStream(properties.toPath()));
        assertEquals("40 50 520 330", saved.getProperty("location.x") + " " + saved.getProperty("location.y")
                + " " + saved.getProperty("width") + " " + saved.getProperty("height"));
        // A second window reads the same file and must open at the saved bounds.
        ScienceGui restored = newGui();
        assertEquals(new Point(40, 50), restored.getLocation());
        assertEquals(new Dimension(520, 330), restored.getSize());
        SwingUtilities.invokeAndWait(restored::dispose);
    }

    /**
     * Records where the window is put: with no window manager, a late report of the packed bounds
     * from the window system can move a window that is not shown back to where it was packed.
     */
    private static final class LocatedGui extends ScienceGui {
        /**
         * Last point passed to setLocation, null until the window places itself.
         */
        Point location;

        LocatedGui(TmReplay replay) {
            super(replay, replay, LOGGER);
        }

        @Override
        public void setLocation(int x, int y) {
            // Recorded before the call, so the test sees where the window asked to be even if the
            // window system moves it back later.
            location = new Point(x, y);
            super.setLocation(x, y);
        }
    }

    @Test
    void aWidthThatIsNotANumberKeepsThePackedSizeAndLogsAWarning() throws Exception {
        properties.delete();
        // Built with no properties file, to give the packed size to compare with.
        ScienceGui packed = newGui();
        // The window reads the properties file that its class names.
        File own = new File(LocatedGui.class.getName() + ".properties");
        Files.writeString(own.toPath(), "location.x=10\nlocation.y=20\nwidth=wide\nheight=300\n");
        // Records what LOGGER logs from here on, so the restore warning is expected as the first
        // record.
        RecordingHandler log = RecordingHandler.on(LOGGER);

        AtomicReference<LocatedGui> gui = new AtomicReference<>();
        // The constructor reads the file, so the file can be deleted as soon as the window exists.
        SwingUtilities.invokeAndWait(() -> gui.set(new LocatedGui(new TmReplay(LOGGER))));
        own.delete();

        // An unparsable width leaves the packed size in place, while the location from the same
        // file is still applied.
        assertEquals(packed.getSize(), gui.get().getSize());
        assertEquals(new Point(10, 20), gui.get().location);
        assertEquals(Level.WARNING, log.records.get(0).getLevel());
        assertEquals("Could not restore Window properties", log.records.get(0).getMessage());
        SwingUtilities.invokeAndWait(() -> {
            packed.dispose();
            gui.get().dispose();
        });
    }
}
