/*
 * Revalidates the new folder name on every document change. Any IOException from that check is
 * shown in an error dialog owned by the given window, which NewFolderDialog passes as itself.
 */
package de.lanteno.mediatool.folders;

import de.lanteno.mediatool.ErrorDialogs;
import de.lanteno.swing.listener.DocumentAdapter;

import java.awt.Window;
import java.io.IOException;

import javax.swing.event.DocumentEvent;

class NewFolderNameListener extends DocumentAdapter
{
    final Window window;
    final NewFolderDialog dialog;

    NewFolderNameListener(NewFolderDialog dialog, Window window)
    {
        this.dialog = dialog;
        this.window = window;
    }

    @Override
    public void documentChanged(DocumentEvent e)
    {
        try
        {
            this.dialog.validateName();
        } catch (IOException ioException) {
            ErrorDialogs.showError(this.dialog.action.session, this.window, ioException);
        }
    }
}
