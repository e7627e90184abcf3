/*
 * Revalidates the rename dialog on each change to its name field. An IOException from that check
 * is shown in an error dialog over the given window.
 */
package de.lanteno.mediatool.folder;

import de.lanteno.mediatool.ErrorDialogs;
import de.lanteno.swing.listener.DocumentChangeListener;

import java.awt.Window;
import java.io.IOException;

import javax.swing.event.DocumentEvent;

class RenameFolderDocumentListener extends DocumentChangeListener {

    final RenameFolderDialog dialog;

    final Window window;

    RenameFolderDocumentListener(RenameFolderDialog dialog, Window window) {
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
