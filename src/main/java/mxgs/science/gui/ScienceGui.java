/*
 * Shows a Swing window with five tabs, each an ObservationListPanel wired to a PanelInterface for
 * one observation type, all built from the same DHPU interface, packet tool and child logger. On
 * construction the window restores its last location and size from a properties file named after
 * the class. On closing it writes them back, then raises and deletes a "closed" event. main
 * installs Nimbus when present and uses one TmReplay as both DHPU and packet tool. It shows the
 * window on the event dispatch thread and only then replays each listing file named on the command
 * line.
 */
package mxgs.science.gui;

import asim.envsim.dhpu.DHPUUserInterface;
import asim.envsim.dhpu.PacketToolIf;
import asim.envsim.dhpu.TmReplay;
import asim.science.gui.ObservationListPanel;

import common.Event;

import java.awt.Dimension;
import java.awt.Point;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.UIManager;

import mxgs.envsim.dhpu.tmutils.MxgsEventLogger;
import mxgs.science.data.AuroralCaptureObservation;
import mxgs.science.data.BackgroundObservation;
import mxgs.science.data.PulseHeightSpectrumObservation;
import mxgs.science.data.SampledDetectorObservation;
import mxgs.science.data.TgfObservation;

/**
 * Graphical user interface for the "Science Panel"
 */
public class ScienceGui extends javax.swing.JFrame {
    /**
     * Named after the parent logger plus ".Science Gui"; shared by all five panel interfaces and
     * the closed event.
     */
    public final java.util.logging.Logger logger;
    /**
     * A relative path, so it resolves against the working directory the program was started from.
     */
    private final File persistenceFile;
    /**
     * Raised once when the window is closing and then deleted, so listeners must subscribe before
     * the user closes the window.
     */
    public final Event closedEvent;
    private ObservationListPanel auroralCaptureListPanel;
    private ObservationListPanel backgroundListPanel;
    private ObservationListPanel pulseHeightListPanel;
    private ObservationListPanel sampledDetectorCountsListPanel;
    private javax.swing.JTabbedPane tabbedPane;
    private ObservationListPanel tgfListPanel;

    /**
     * Creates new form ScienceGui
     */
    public ScienceGui(DHPUUserInterface dhpu, PacketToolIf pt, Logger parentLogger) {
        // Must run first: the panel fields are only created here, and the setExternalInterface
        // calls below would hit null otherwise.
        initComponents();

        // Create Science Gui logger
        logger = Logger.getLogger(parentLogger.getName() + ".Science Gui");

        // Initialize ObservationListPanel for each observation type
        tgfListPanel.setExternalInterface(new TgfObservation.PanelInterface(dhpu, pt, logger));
        // Each tab gets an interface for its own observation type, but all share the same dhpu, pt
        // and logger.
        backgroundListPanel.setExternalInterface(new BackgroundObservation.PanelInterface(dhpu, pt, logger));
        pulseHeightListPanel.setExternalInterface(new PulseHeightSpectrumObservation.PanelInterface(dhpu, pt, logger));
        sampledDetectorCountsListPanel.setExternalInterface(new SampledDetectorObservation.PanelInterface(dhpu, pt, logger));
        auroralCaptureListPanel.setExternalInterface(new AuroralCaptureObservation.PanelInterface(dhpu, pt, logger));

        // Setup "closed" event
        closedEvent = new Event("ScienceGuiClosed", logger);

        // Restore persisted Window properties
        persistenceFile = new File(getClass().getName() + ".properties");
        // With no readable file, the packed default size from initComponents stays.
        if (persistenceFile.canRead()) {
            Properties properties = new Properties();
            try (FileInputStream stream = new FileInputStream(persistenceFile)) {
                // Load persisted properties
                properties.load(stream);

                // Persisted location property
                final int x = Integer.parseInt(properties.getProperty("location.x"));
                // getProperty returns null for a missing key, and parseInt(null) throws
                // NumberFormatException, which the catch below turns into a warning.
                final int y = Integer.parseInt(properties.getProperty("location.y"));
                setLocation(x, y);

                // Persisted size property
                int width = Integer.parseInt(properties.getProperty("width"));
                // If width or height is bad, the throw comes after setLocation, so the window
                // moves but keeps its packed size.
                int height = Integer.parseInt(properties.getProperty("height"));
                setSize(width, height);
            } catch (final IOException | NumberFormatException ex) {
                // Something went wrong, just log a warning
                logger.log(Level.WARNING, "Could not restore Window properties", ex);
            }
        }
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        tabbedPane = new javax.swing.JTabbedPane();
        tgfListPanel = new ObservationListPanel();
        backgroundListPanel = new ObservationListPanel();
        pulseHeightListPanel = new ObservationListPanel();
        sampledDetectorCountsListPanel = new ObservationListPanel();
        auroralCaptureListPanel = new ObservationListPanel();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setTitle("Science");
        // windowClosing fires before DISPOSE_ON_CLOSE disposes the frame, so getLocation and
        // getSize in the handler still give the current geometry.
        addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowClosing(java.awt.event.WindowEvent evt) {
                formWindowClosing(evt);
            }
        });

        tabbedPane.addTab("TGF Observations", tgfListPanel);
        tabbedPane.addTab("Background Observations", backgroundListPanel);
        tabbedPane.addTab("Pulse-Height Spectra", pulseHeightListPanel);
        tabbedPane.addTab("Sampled Detector Counts", sampledDetectorCountsListPanel);
        tabbedPane.addTab("Auroral Capture", auroralCaptureListPanel);

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // The tabbed pane fills the width, with a preferred width of 400 and no upper bound; the
        // vertical group below does the same with 300.
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(tabbedPane, javax.swing.GroupLayout.DEFAULT_SIZE, 400, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(tabbedPane, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.DEFAULT_SIZE, 300, Short.MAX_VALUE)
        );

        // Sizes the frame to the preferred layout; the constructor may override this with the
        // restored size.
        pack();
    }// </editor-fold>//GEN-END:initComponents

    private void formWindowClosing(java.awt.event.WindowEvent evt) {//GEN-FIRST:event_formWindowClosing
        // Persist the current location and size
        final Point location = getLocation();
        final Dimension size = getSize();
        final Properties persistence = new Properties();
        // Example: a window at (120, 80) sized 640x480 is saved as location.x=120, location.y=80,
        // width=640, height=480, the same keys the constructor reads back.
        persistence.setProperty("location.x", String.valueOf(location.x));
        persistence.setProperty("location.y", String.valueOf(location.y));
        persistence.setProperty("width", String.valueOf(size.width));
        persistence.setProperty("height", String.valueOf(size.height));

        // Actually save the properties
        try (FileOutputStream stream = new FileOutputStream(persistenceFile)) {
            persistence.store(stream, "MXGS Science GUI");
        } catch (final IOException ex) {
            logger.log(Level.SEVERE, null, ex);
        }

        // Raise the "closed" event
        try {
            // Listeners are notified before the event is deleted; any exception here is logged as
            // a warning and the frame still disposes.
            closedEvent.raise();
            closedEvent.delete();
        } catch (Exception ex) {
            logger.log(Level.WARNING, null, ex);
        }
    }//GEN-LAST:event_formWindowClosing

    /**
     * @param args the command line arguments
     */
    public static void main(String args[]) throws Exception {
        /* Set the Nimbus look and feel, if available */
        try {
            // Stops at the first match; without Nimbus the default look and feel stays.
            for (UIManager.LookAndFeelInfo info : UIManager.getInstalledLookAndFeels()) {
                if ("Nimbus".equals(info.getName())) {
                    UIManager.setLookAndFeel(info.getClassName());
                    break;
                }
            }
        } catch (ClassNotFoundException | InstantiationException | IllegalAccessException | javax.swing.UnsupportedLookAndFeelException ex) {
            java.util.logging.Logger.getLogger(ScienceGui.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        }

        final Logger parentLogger = Logger.getLogger("mxgs");
        // The same replay object is passed both as DHPUUserInterface and as PacketToolIf.
        final TmReplay dhpu = new TmReplay(parentLogger);
        new MxgsEventLogger(dhpu, dhpu, Logger.getLogger(parentLogger.getName() + ".Event Logger"));

        /* Create and display the form, then replay the TM listings to its registered panels */
        java.awt.EventQueue.invokeAndWait(new Runnable() {
            public void run() {
                // invokeAndWait blocks until the window and its panel interfaces exist, so the
                // replay below starts only after the panels are wired.
                new ScienceGui(dhpu, dhpu, parentLogger).setVisible(true);
            }
        });
        // Listings are replayed on the main thread in argument order; with no arguments only the
        // empty window appears.
        for (String listing : args) {
            dhpu.replay(new File(listing));
        }
    }
}
