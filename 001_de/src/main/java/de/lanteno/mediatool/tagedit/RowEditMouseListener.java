/*
 * Mouse handler that opens the tag editor when the user left double-clicks a table row. It writes
 * the edited key and value back into the dialog's tag map and then refreshes the table.
 */
package de.lanteno.mediatool.tagedit;

import de.lanteno.base.Pair;
import de.lanteno.swing.listener.AbstractMouseHandler;

import com.google.common.base.Objects;

import java.awt.event.MouseEvent;
import java.util.Map;

import javax.swing.JTable;
import javax.swing.SwingUtilities;

class RowEditMouseListener extends AbstractMouseHandler {

    final JTable table;
    final SampleInfoDialog dialog;

    RowEditMouseListener(SampleInfoDialog dialog, JTable table) {
        this.dialog = dialog;
        this.table = table;
    }

    @Override
    public void mouseClicked(MouseEvent e) {
        super.mouseClicked(e);
        if (e.isConsumed() || !SwingUtilities.isLeftMouseButton(e)) {
            return;
        }

        // rowAtPoint returns -1 outside the rows, which leaves no entry to edit.
        int index = table.rowAtPoint(e.getPoint());
        Map.Entry<String, String> selectedItem = index != -1 ? dialog.entryAt(index) : null;

        // A double-click first delivers an event with a count of 1, and that event does nothing
        // here.
        if (e.getClickCount() == 2) {
            if (selectedItem != null) {
                String oldKey = selectedItem.getKey();
                String oldValue = selectedItem.getValue();
                Pair<String, String> res = (Pair<String, String>) new EditTagDialog(dialog, oldKey, oldValue).showForResult();
                // A null result leaves the map unchanged.
                if (res != null) {
                    dialog.log.debug("Editing result: " + res);
                    if (oldKey.equals(res.first) && !Objects.equal(oldValue, res.second)) {
                        // keep key, change value - no need to shift positions
                        dialog.tags.put(oldKey, res.second);
                    } else {
                        // remove old entry, put new one back in
                        dialog.tags.remove(oldKey);
                        // A renamed key is removed and the new pair is added. The same path also
                        // runs when neither the key nor the value changed, and then it re-puts the
                        // same pair.
                        dialog.tags.put(res.first, res.second);
                    }
                    dialog.tableModel.fireTableDataChanged();
                }
            }
        }
    }
}
