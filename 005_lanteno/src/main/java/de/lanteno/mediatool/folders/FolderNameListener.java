/*
 * Revalidates the folder naming dialog on every text change, showing an error dialog over the
 * given window when the name check throws IOException.
 */
package de.lanteno.mediatool.folders;

import de.lanteno.mediatool.ErrorDialogs;
import de.lanteno.swing.listener.DocumentAdapter;

import java.awt.Window;
import java.io.IOException;

import javax.swing.event.DocumentEvent;

class FolderNameListener extends DocumentAdapter {

    final Window window;
    final FolderNamingDialog dialog;

    FolderNameListener(FolderNamingDialog dialog, Window owner) {
        this.window = owner;
        this.dialog = dialog;
    }

    @Override
    public void documentChanged(DocumentEvent e) {
        try {
            dialog.validateInput();
        }
        catch (IOException ex) {
            // dialog.action.selection is the application context that FolderAction passes to
            // ErrorDialogs.
            ErrorDialogs.showError(dialog.action.selection, window, ex);
        }
    }
}
