/*
 * Runs the dialog's validation on every text change and shows an IOException in an error dialog
 * instead of letting it escape the listener.
 */
package de.lanteno.mediatool.chooser;

import de.lanteno.mediatool.ErrorDialogs;
import de.lanteno.swing.event.DocumentChangeAdapter;

import java.awt.Window;
import java.io.IOException;

import javax.swing.event.DocumentEvent;

class FolderNameListener extends DocumentChangeAdapter {

    final FolderNameDialog dialog;
    final Window window;

    FolderNameListener(final FolderNameDialog owner, final Window window) {
        dialog = owner;
        this.window = window;
    }
        
    @Override
    public void documentChanged(DocumentEvent e) {
        try {
            // Validation refreshes the warning and OK state after each edit.
            dialog.validateInput();
        } catch (IOException ex) {
            ErrorDialogs.showError(dialog.owner.context, window, ex);
        }
    }

}
