/*
 * Removes the markers selected in the given list from the owner panel's descriptive metadata,
 * saves that metadata to the panel's store and publishes a metadata-changed event. It carries the
 * meta-X accelerator and the "cut" action command, and is enabled only while the list has a
 * selection.
 */
package de.lanteno.mediatool.filter;

import de.lanteno.content.ResourceException;
import de.lanteno.media.components.index.TransferEvents;
import de.lanteno.media.components.metadata.Marker;
import de.lanteno.mediatool.ErrorDialogs;
import de.lanteno.mediatool.Resources;
import de.lanteno.swing.EventWindows;

import java.awt.event.ActionEvent;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JList;
import javax.swing.KeyStroke;

final class RemoveMarkersAction extends AbstractAction {

    final MetadataPanel<?> owner;
    private final JList list;

    RemoveMarkersAction(MetadataPanel<?> owner, JList markerList) {
        super(Resources.getText("MetaDataPanel.Tabs.Descriptive.Markers.Buttons.Remove"));
        this.owner = owner;
        this.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke("meta X"));
        this.putValue(Action.ACTION_COMMAND_KEY, "cut");
        list = markerList;
    }

    @Override
    public void actionPerformed(final ActionEvent e) {
        // The selected indices are read once, before the loop removes anything.
        for (Marker marker : owner.markerListModel.getItemsAt(list.getSelectedIndices())) {
            owner.descriptiveMetadata.removeMarker(marker);
        }
        // Saved once after all removals; the change event is published only if the save succeeded.
        try {
            owner.metadataStore.saveMetadataForContext(owner.metadataSource, owner.descriptiveMetadata);
            TransferEvents.publishMetadataChanged(owner.projectSession, owner.metadataSource, MetadataPanel.log);
        }
        catch (ResourceException e1) {
            ErrorDialogs.showError(
                    owner.actionFactory, EventWindows.windowFor(e), "Error removing markers", e1
            );
        }
        // Focus returns to the panel whether or not saving failed.
        owner.requestFocusInWindow();
    }

    @Override
    public boolean isEnabled() {
        // only if at least one marker is selected
        return list.getSelectedValue() != null;
    }
}
