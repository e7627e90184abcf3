/*
 * Cut action for the tag table. It copies the selected rows to the clipboard, removes their keys
 * from the dialog's tag map and then refreshes the table.
 */
package de.lanteno.mediatool.tagedit;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JTable;

class DeleteRowsAction extends AbstractAction {

    final JTable table;
    final SampleInfoDialog dialog;

    DeleteRowsAction(SampleInfoDialog dialog, String title, JTable table) {
        super(title);
        this.dialog = dialog;
        this.table = table;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        dialog.log.debug("performing delete");
        // use keys as temporary because we modify tags in-place with tags.remove
        List<String> selection = new ArrayList<>();
        dialog.copySelection(table);

        // For example, with rows 0 and 1 selected, removing row 0 first would let row 1 resolve to
        // the entry that was at row 2.
        for (int row : table.getSelectedRows()) {
            selection.add(dialog.entryAt(row).getKey());
        }

        for (String key : selection) {
            dialog.tags.remove(key);
        }

        dialog.tableModel.fireTableDataChanged();
    }
}
