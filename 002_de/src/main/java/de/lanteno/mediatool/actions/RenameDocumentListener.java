/*
 * Revalidates the rename dialog after every change to its name field. If validation throws an
 * IOException, an error dialog is shown over the given window.
 */
package de.lanteno.mediatool.actions;

import de.lanteno.mediatool.ErrorDialogs;
import de.lanteno.swing.listener.DocumentChangeListener;

import java.awt.Window;
import java.io.IOException;

import javax.swing.event.DocumentEvent;

class RenameDocumentListener extends DocumentChangeListener {
    final Window window;
    final RenameDialog dialog;

    /**
     * When RenameDialog creates this listener, the dialog and the window are the same object.
     */
    RenameDocumentListener(RenameDialog dialog, Window window) {
        this.dialog = dialog;
        this.window = window;
    }

    @Override
    public void onDocumentChanged(DocumentEvent event) {
        try {
            dialog.validateInput();
        } catch (IOException e) {
            ErrorDialogs.showError(dialog.owner.selectionProvider, window, e);
        }
    }
}
