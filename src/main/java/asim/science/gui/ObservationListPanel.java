package asim.science.gui;

import asim.science.data.Observation;

import java.awt.BorderLayout;
import java.util.logging.Level;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

/**
 * Lists the observations of a panel interface, newest last, and saves the selected one as a FITS
 * file.
 */
public class ObservationListPanel extends JPanel {

    private final JList<Observation> list = new JList<>();
    private Observation.PanelInterface external;

    public ObservationListPanel() {
        super(new BorderLayout());
        JButton saveButton = new JButton("Save FITS...");
        add(new JScrollPane(list), BorderLayout.CENTER);
        add(saveButton, BorderLayout.SOUTH);
        saveButton.addActionListener(evt -> saveFits());
    }

    /**
     * Lists the interface's observations, and lists them again each time its collector completes
     * one: the list is copied on the raising thread and shown on the event dispatch thread.
     */
    public void setExternalInterface(Observation.PanelInterface external) {
        this.external = external;
        list.setListData(external.observations.toArray(new Observation[0]));
        external.collector.completedEvent.addHandler(source -> {
            final Observation[] rows = external.observations.toArray(new Observation[0]);
            SwingUtilities.invokeLater(() -> list.setListData(rows));
        });
    }

    private void saveFits() {
        Observation selected = list.getSelectedValue();
        if (selected == null) {
            return;
        }
        JFileChooser chooser = new JFileChooser();
        if (chooser.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
            try {
                selected.makeFits().write(chooser.getSelectedFile());
            } catch (Exception ex) {
                external.logger.log(Level.WARNING, "Could not save " + selected, ex);
            }
        }
    }
}
