/*
 * Removes the markers selected in a list from the panel's metadata, saves once, and publishes the
 * modification through MediaEventUtils.
 */
package de.lanteno.mediatool.browse;

import de.lanteno.media.components.index.MediaEventUtils;
import de.lanteno.media.components.metadata.Marker2;
import de.lanteno.mediatool.ErrorDialogs;
import de.lanteno.mediatool.Resources;
import de.lanteno.swing.SwingEvents;

import java.awt.event.ActionEvent;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.JList;
import javax.swing.KeyStroke;

final class RemoveMarkersAction extends AbstractAction {

    final MetaDataPanel view;
    private final JList markerList;

    RemoveMarkersAction(MetaDataPanel view, JList markers) {
        super(Resources.getString("MetaDataPanel.Tabs.Descriptive.Markers.Buttons.Remove"));
        this.view = view;
        // Bound to meta+X, with the action command cut.
        this.putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke("meta X"));
        this.putValue(ACTION_COMMAND_KEY, "cut");
        this.markerList = markers;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Markers are looked up by selected index in the panel's marker model, not taken from the
        // list's own values.
        for (Marker2 marker : view.markerModel.getElementsAt(markerList
            .getSelectedIndices())) {
            view.metaData.removeItem(marker);
        }
        // On IOException the markers are already gone from the in-memory metadata; only the save
        // and the event are skipped, and an error dialog is shown.
        try {
            view.metaData.save();
            MediaEventUtils.publishModification(view.saveTarget, view.mediaItem, view.logger);
        } catch (IOException e1) {
            ErrorDialogs.showError(
                view.actionFactory,
                SwingEvents.findWindow(e),
                "Error removing markers",
                e1);
        }
        view.requestFocusInWindow();
    }

    @Override
    public boolean isEnabled() {
        // Computed from the current selection on each call, so setEnabled does not change what
        // this returns.
        return markerList.getSelectedValue() != null;
    }
}
