/*
 * Revalidates the new-folder dialog on every change to its name field. If that check throws an
 * IOException, the error is shown in a dialog over the given window.
 */
package de.lanteno.mediatool.folder;

import de.lanteno.mediatool.ErrorDialogs;
import de.lanteno.swing.listener.DocumentChangeListener;

import java.awt.Window;
import java.io.IOException;

import javax.swing.event.DocumentEvent;

class NewFolderDocumentListener extends DocumentChangeListener {

    final NewFolderDialog dialog;

    final Window window;

    NewFolderDocumentListener(NewFolderDialog dialog, Window window) {
        this.dialog = dialog;
        this.window = window;
    }

    @Override
    public void onDocumentChanged(DocumentEvent e) {
        try {
            dialog.unbindEnablement();
        } catch (IOException e2) {
            ErrorDialogs.showError(dialog.action.registry, window, e2);
        }
    }
}
