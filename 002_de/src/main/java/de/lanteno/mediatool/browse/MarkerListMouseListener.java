/*
 * Handles mouse clicks on a MetaDataPanel's marker list. A right click builds and shows a context
 * menu for the selected markers with edit and delete entries and, for video or audio items, still
 * and Excel export; a double click with another button opens the marker under the pointer for
 * editing through the panel. The media type and time are fixed when the listener is created.
 */
package de.lanteno.mediatool.browse;

import de.lanteno.media.av.time.TimeBase;
import de.lanteno.media.components.metadata.Marker2;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.dialogs.DeleteMarkersAction;
import de.lanteno.mediatool.dialogs.EditMarkerAction;
import de.lanteno.mediatool.dialogs.ExportMarkerExcelAction;
import de.lanteno.mediatool.export.ExportStillsAction;
import de.lanteno.content.MediaType;
import de.lanteno.swing2.ListSelection;
import de.lanteno.swing.SwingEvents;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JList;
import javax.swing.JPopupMenu;

class MarkerListMouseListener extends MouseAdapter {

    final MetaDataPanel view;
    final JList list;
    final TimeBase markers;
    /**
     * Converted through markers.convertTime before being handed to the edit action.
     */
    final long time;
    final MediaType type;

    MarkerListMouseListener(MetaDataPanel view, JList list, TimeBase markers, long time,
        MediaType type) {
        this.view = view;
        this.list = list;
        this.markers = markers;
        this.time = time;
        this.type = type;
    }

    @Override
    public void mouseClicked(final MouseEvent e) {
        view.logger.debug("marker list click: count=" + e.getClickCount() + ", isPopupTrigger="
            + e.isPopupTrigger() + ", button=" + e.getButton());
        if (SwingEvents.isRightClick(e)) {
            JPopupMenu mnuMarkerActions = new JPopupMenu();
            // select item under mouse if nothing is selected yet
            {
                if (list.getSelectedIndices().length == 0) {
                    // JList.locationToIndex returns the nearest cell, so a right click below the
                    // last row selects the last marker; -1 comes back for an empty list.
                    int index = list.locationToIndex(e.getPoint());
                    if (index != -1) {
                        list.setSelectedIndex(index);
                    }
                }
                List<Marker2> selectedValues = new ArrayList<>();
                for (Object obj : list.getSelectedValues()) {
                    selectedValues.add((Marker2) obj);
                }
                // The edit action receives a marker only when exactly one is selected; with
                // several selected it gets null.
                Marker2 singleSelection = list.getSelectedValues().length == 1 ? (Marker2) list
                    .getSelectedValue() : null;
                EditMarkerAction editAction = view.actionFactory.getAction(
                    EditMarkerAction.class,
                    singleSelection,
                    markers,
                    view.mediaItem,
                    Resources.getString("MetaDataPanel.Tabs.Descriptive.Markers.ContextMenue.Edit"),
                    view,
                    markers.convertTime(time));
                mnuMarkerActions.add(editAction);
                // Deletion covers every selected marker, copied into a list in index order.
                mnuMarkerActions.add(view.actionFactory.getAction(
                    DeleteMarkersAction.class,
                    view.mediaItem,
                    new ListSelection<>(selectedValues)));

                // Export entries are offered only for video and audio items; other media types get
                // edit and delete alone.
                if (type == MediaType.VIDEO
                    || type == MediaType.AUDIO) {
                    mnuMarkerActions.add(view.actionFactory.getAction(ExportStillsAction.class,
                        view.markerModel.getElementsAt(list
                            .getSelectedIndices()), view.mediaItem, view));

                    // Fetched from the injector rather than through getAction, then configured for
                    // this media item and the selected markers.
                    mnuMarkerActions.add(((ExportMarkerExcelAction) view.actionFactory.getInjector()
                        .getInstance(ExportMarkerExcelAction.class))
                        .forMediaItems(new ListSelection<>(view.mediaItem))
                        .forMarkers(new ListSelection<>(selectedValues)));
                }

                mnuMarkerActions.show(list, e.getX(), e.getY());
            }
        } else {
            // A double click edits the marker under the pointer even when other markers are
            // selected; index < 0 means the list is empty.
            if (e.getClickCount() == 2) {
                int index = list.locationToIndex(e.getPoint());
                if (index < 0) {
                    return;
                }
                Marker2 item = (Marker2) list.getModel().getElementAt(index);
                view.onMarkerEdited(item);
            }
        }
    }
}
