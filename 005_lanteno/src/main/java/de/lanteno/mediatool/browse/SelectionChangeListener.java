/*
 * Publishes the table's selected rows as a Selection of MediaItemModel objects. The constructor
 * registers the listener on the table's selection model. Each settled change (not adjusting)
 * rebuilds the whole list from the currently selected rows and hands it to setSelection, and an
 * empty table yields an empty selection.
 */
package de.lanteno.mediatool.browse;

import de.lanteno.app.desktop.Selection;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JTable;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class SelectionChangeListener extends de.lanteno.app.desktop.SelectionSource<MediaItemModel> implements ListSelectionListener {

    private final JTable table;
    private final SubclipTableModel model;

    SelectionChangeListener(JTable table, SubclipTableModel model) {
        this.table = table;
        this.model = model;
        this.table.getSelectionModel().addListSelectionListener(this);
    }

    private void publishSelection() {
        List<MediaItemModel> selection = new ArrayList<>();
        if (table.getRowCount() > 0) {
            for (int selected : table.getSelectedRows()) {
                // View indexes are converted, so sorted or filtered tables still pick the right
                // model rows.
                int modelIndex = table.convertRowIndexToModel(selected);
                selection.add(model.getRow(modelIndex));
            }
        }
        setSelection(new Selection(selection));
    }

    @Override
    public void valueChanged(ListSelectionEvent e) {
        if (!e.getValueIsAdjusting()) {
            publishSelection();
        }
    }
}
