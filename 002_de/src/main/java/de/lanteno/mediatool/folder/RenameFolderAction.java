/*
 * Opens a modal dialog to rename the folder held in the folder field. The dialog validates the
 * name, moves the folder through folderManager and publishes a rename event on eventBus, reading
 * all of these from this action. The action itself only finds the owning window and shows the
 * dialog.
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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RenameFolderAction extends AbstractAction {

    static final Logger log = LoggerFactory.getLogger(de.lanteno.mediatool.folder.RenameFolderAction.class);

    @Inject
    MediaManager folderManager;

    @Inject
    EventBus eventBus;

    @DeprecatedMarker
    Folder folder;

    @Inject
    SwingApplication registry;

    public RenameFolderAction(@Nullable @DeprecatedMarker String name) {
        super(name != null ? name : de.lanteno.mediatool.Resources.getString("Actions.Rename"));
    }

    @Override
    public void actionPerformed(ActionEvent e) {

        Window owner = SwingEvents.findWindow(e);

        BaseDialog<?> renameFolderDialog = new RenameFolderDialog(this, owner, de.lanteno.mediatool.Resources.getString("RenameFolderDialog.Title"), Dialog.ModalityType
                .APPLICATION_MODAL, DialogOption.SHORT_MESSAGE, DialogOption.OK_BUTTON, DialogOption
                .CANCEL_BUTTON);

        renameFolderDialog.showAndGetResult();
    }
}
