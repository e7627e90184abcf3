/*
 * Paste action for the tag table. It reads text from the system clipboard and puts each line into
 * the dialog's tag map as a key with an optional value, in the same format that copySelection
 * writes.
 */
package de.lanteno.mediatool.tagedit;

import de.lanteno.mediatool.ErrorDialogs;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class PasteRowsAction extends AbstractAction {

    final SampleInfoDialog dialog;

    PasteRowsAction(SampleInfoDialog dialog, String title) {
        super(title);
        this.dialog = dialog;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        dialog.log.debug("performing paste");
        Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
        String data = null;

        try {
            Transferable contents = clipboard.getContents(this);
            // Non-text content or an unavailable clipboard throws here; the error is shown and
            // nothing is pasted.
            data = (String) contents.getTransferData(DataFlavor.stringFlavor);
        } catch (Exception ex) {
            ErrorDialogs.showError(dialog.errorReporter, dialog, ex);
            return;
        }

        if (data == null) {
            dialog.log.warn("Paste invoked with empty clipboard");
            return;
        }

        // this contains $KEY\t$VALUE for every line
        String[] lines = data.split("\n");
        for (String line : lines) {
            // Only the first two tab-separated fields are used. A line of bpm, tab, 120 maps bpm
            // to 120, a line with no tab maps its text to null, and an existing key is
            // overwritten.
            String[] kv = line.split("\t");
            dialog.tags.put(kv[0], kv.length > 1 ? kv[1] : null);
        }

        dialog.tableModel.fireTableDataChanged();
    }
}
