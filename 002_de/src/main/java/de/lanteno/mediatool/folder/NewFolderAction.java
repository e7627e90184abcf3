/*
 * Opens a modal dialog for creating a folder inside parentFolder. The dialog validates and creates
 * the folder itself, reading parentFolder, folderManager, eventBus and registry from this action.
 * The action only finds the owning window and shows the dialog.
 */
package de.lanteno.mediatool.folder;

import javax.annotation.Nullable;
import de.lanteno.media.components.index.MediaManager;
import de.lanteno.content.Folder;
import de.lanteno.support.DeprecatedMarker;
import de.lanteno.support.events.EventBus;
import de.lanteno.swing2.SwingApplication;
import de.lanteno.swing.SwingEvents;
import de.lanteno.swing.builder.BaseDialog;
import de.lanteno.swing.builder.DialogOption;

import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.ActionEvent;

import javax.inject.Inject;
import javax.swing.AbstractAction;

public class NewFolderAction extends AbstractAction {

    @DeprecatedMarker
    Folder parentFolder;

    @DeprecatedMarker
    SwingApplication registry;

    @Inject
    MediaManager folderManager;

    @Inject
    EventBus eventBus;

    public NewFolderAction(
            @Nullable @DeprecatedMarker String name) {
        // A null name falls back to the localized default label.
        super(name != null ? name : de.lanteno.mediatool.Resources.getString("Navigator.Actions.NewFolder"));
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        Window owner = SwingEvents.findWindow(e);

        BaseDialog<?> newFolderDialog = new NewFolderDialog(this, owner, de.lanteno.mediatool.Resources.getString("NewFolderDialog.Title"), Dialog.ModalityType
                .APPLICATION_MODAL, DialogOption.SHORT_MESSAGE, DialogOption.OK_BUTTON, DialogOption
                .CANCEL_BUTTON);

        newFolderDialog.showAndGetResult();
    }
}
