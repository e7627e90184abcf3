/*
 * Lets the user rename the action's folder within its parent. The name field starts with the
 * current name, and every edit revalidates through unbindEnablement, which drives the valid flag
 * and the OK button; Enter triggers onOk only while the name is valid. onOk resolves the new name
 * in the same parent, moves the folder there through folderManager and publishes a rename event.
 * Any exception is reported in an error dialog.
 */
package de.lanteno.mediatool.folder;

import com.google.common.base.Strings;

import de.lanteno.mediatool.ErrorDialogs;
import de.lanteno.mediatool.events.EventFactory;
import de.lanteno.content.CopyOption;
import de.lanteno.content.Folder;
import de.lanteno.content.FsException;
import de.lanteno.swing.builder.BaseDialog;
import de.lanteno.swing.builder.DialogOption;
import de.lanteno.swing.plaf.dark.UI;

import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.io.IOException;

import javax.swing.JTextField;

import net.miginfocom.layout.CC;
import net.miginfocom.swing.MigLayout;

class RenameFolderDialog extends BaseDialog<Void> {
    
    private JTextField nameField;
    private boolean valid;

    final RenameFolderAction action;

    RenameFolderDialog(RenameFolderAction action, Window owner, String title, Dialog.ModalityType modalityType, DialogOption...
            options) {
        super(owner, title, modalityType, options);

        this.action = action;
    }

    @Override
    protected void layoutContent(Container content) {

        content.setLayout(new MigLayout(de.lanteno.swing.LayoutConstants.dialogLayout(), de.lanteno.swing.LayoutConstants
                .createRowConstraints(8)));

        nameField = new JTextField();
        content.add(UI.createFieldLabel(de.lanteno.mediatool.Resources.getString("RenameFolderDialog.Labels.Name")), UI
                .rightAlignedConstraints().span
                (2));
        content.add(nameField, new CC().span().growX());

        // Because the field starts with the current name, the initial validation rejects it as
        // unchanged, and OK stays disabled until the name differs.
        nameField.setText(action.folder.getName());

        nameField.getDocument().addDocumentListener(new RenameFolderDocumentListener(this, this));
        nameField.addActionListener(e -> {
            if (valid) {
                onOk();
            }
        });
        
        try {
            unbindEnablement();
        } catch (IOException ioEx) {
            throw new FsException(ioEx);
        }

    }

    @Override
    protected void onOk() {
        try {
            Folder newFolder = defaultFlags();

            // An empty name returns here without moving anything and without calling super.onOk.
            if (newFolder == null) {
                return;
            }

            RenameFolderAction.log.debug("Renaming {} -> {}", action.folder, newFolder);

            // a rename that only changes letter case needs to replace the existing entry
            if (!newFolder.getPath().equals(action.folder.getPath()) && newFolder.getPath().toString().equalsIgnoreCase
                    (action.folder.getPath().toString())) {

                action.folderManager.moveFolder(action.folder, newFolder, CopyOption.REPLACE_EXISTING);
            } else {
                action.folderManager.moveFolder(action.folder, newFolder);
            }

            action.eventBus.publish(EventFactory.createFolderRename(action.folder, newFolder, true));
        } catch (Exception e) {
            ErrorDialogs.showError(action.registry, this, e);
        }

        super.onOk();
    }

    /**
     * Resolves the name against the folder's parent, so the result is a sibling; an empty name
     * gives null.
     */
    private Folder defaultFlags() {
        String name = nameField.getText();

        if (Strings.isNullOrEmpty(name)) {
            return null;
        }

        return action.folder.getParent().resolve(name);
    }

    final void unbindEnablement() throws IOException {

        String name = nameField.getText();

        clearMessage();
        valid = true;

        // Checks run in order: empty name, unchanged name, then a sibling with exactly the same
        // name. The sibling test is case-sensitive, so a case-only change such as "photos" to
        // "Photos" is not flagged by the folder itself.
        if (Strings.isNullOrEmpty(name)) {
            valid = false;
            setMessage(de.lanteno.mediatool.Resources.getString("RenameFolderDialog.Warnings.FolderNameRequired"));
        } else if (name.equals(action.folder.getName())) {
            valid = false;
            setMessage(de.lanteno.mediatool.Resources.getString("RenameFolderDialog.Warnings.InputNewFolderName"));
        } else if (action.folder.getParent().findChildren(given -> name.equals(given.getName())).iterator()
                .hasNext()) {
            valid = false;
            setMessage(de.lanteno.mediatool.Resources.getString("RenameFolderDialog.Warnings.AlreadyExists"));
        }

        setOkEnabled(valid);
    }
}
