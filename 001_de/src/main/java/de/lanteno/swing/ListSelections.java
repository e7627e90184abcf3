package de.lanteno.swing;

import java.awt.Point;

import javax.swing.JList;
import javax.swing.ListSelectionModel;

public final class ListSelections {

    /**
     * Move the list selection to the item at the given location unless the item is already
     * selected.
     */
    public static void selectItemAt(final JList list, final Point point) {
        final ListSelectionModel selectionModel = list.getSelectionModel();
        if (selectionModel != null) {
            // locationToIndex returns -1 only when the list has no items; otherwise it gives the
            // nearest item, even for a point below the last one.
            final int index = list.locationToIndex(point);
            if (index != -1) {
                // A click on an item that is already selected leaves a multi-item selection
                // intact.
                if (!selectionModel.isSelectedIndex(index)) {
                    selectionModel.setSelectionInterval(index, index);
                }
            }
        }
    }
}
