/*
 * Menu action that opens an application-modal NewFolderDialog for the injected parent folder. The
 * dialog creates the folder, then uses store and eventBus from this action to post the creation
 * and add the folder's metadata.
 */
package de.lanteno.mediatool.folders;

import de.lanteno.content.Folder;
import de.lanteno.inject.Secondary;
import de.lanteno.support.events.EventBus;
import de.lanteno.swing2.SwingApplication;
import de.lanteno.media.components.index.IndexControl;
import de.lanteno.mediatool.Resources;
import de.lanteno.mixins.Ignored;
import de.lanteno.swing.EventWindows;
import de.lanteno.swing.dialog.ButtonType;

import java.awt.Dialog;
import java.awt.event.ActionEvent;

import javax.inject.Inject;
import javax.swing.AbstractAction;

public class NewFolderAction extends AbstractAction
{
    /**
     * Target of resolveFolder and resolveEntry in the dialog; the new folder is created directly
     * inside it.
     */
    @Secondary
    Folder parentFolder;

    @Secondary
    SwingApplication session;

    @Inject
    IndexControl eventBus;

    @Inject
    EventBus store;

    public NewFolderAction(@Ignored @Secondary String name)
    {
        // A null name falls back to the localized default label.
        super(name != null ? name : Resources.getText("Navigator.Actions.NewFolder"));
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        new NewFolderDialog(this, EventWindows.windowOf(e),
                Resources.getText("NewFolderDialog.Title"),
                Dialog.ModalityType.APPLICATION_MODAL,
                ButtonType.SHORT_MESSAGE,
                ButtonType.OK_BUTTON,
                ButtonType.CANCEL_BUTTON).showDialog();
    }
}
