/*
 * Copy action for the tag table. It hands the table to the dialog, which writes the selected rows
 * to the system clipboard as tab-separated lines.
 */
package de.lanteno.mediatool.tagedit;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JTable;

class CopyRowsAction extends AbstractAction {

    final JTable table;
    final SampleInfoDialog dialog;

    CopyRowsAction(SampleInfoDialog dialog, String title, JTable table) {
        super(title);
        this.dialog = dialog;
        this.table = table;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        dialog.log.debug("performing copy");
        dialog.copySelection(table);
    }
}
