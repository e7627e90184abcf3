/*
 * Asks for a new folder name and creates that folder under the action's parentFolder. Every edit
 * of the name field runs unbindEnablement, which sets the valid flag and the OK button state;
 * pressing Enter in the field and clicking OK both lead to onOk. onOk resolves the name, creates
 * the folder, and publishes a creation event and a path event. An IOException is shown in an error
 * dialog.
 */
package de.lanteno.mediatool.folder;

import com.google.common.base.Strings;

import de.lanteno.mediatool.ErrorDialogs;
import de.lanteno.mediatool.events.EventFactory;
import de.lanteno.content.Folder;
import de.lanteno.content.FsException;
import de.lanteno.swing.builder.BaseDialog;
import de.lanteno.swing.builder.DialogOption;
import de.lanteno.swing.plaf.dark.UI;

import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.io.IOException;
import java.util.Collections;

import javax.swing.JTextField;

import net.miginfocom.layout.CC;
import net.miginfocom.swing.MigLayout;

class NewFolderDialog extends BaseDialog<Void> {
    
    private JTextField nameField;
    /**
     * Result of the latest validation. The Enter handler reads it so that Enter cannot get past a
     * disabled OK button.
     */
    private boolean valid;

    final NewFolderAction action;

    NewFolderDialog(NewFolderAction action, Window owner, String title, Dialog.ModalityType modalityType, DialogOption...
            options) {
        super(owner, title, modalityType, options);

        this.action = action;
    }

    @Override
    protected void layoutContent(Container content) {

        content.setLayout(new MigLayout(de.lanteno.swing.LayoutConstants.dialogLayout(), de.lanteno.swing.LayoutConstants
                .createRowConstraints(8)));

        nameField = new JTextField();
        content.add(UI.createFieldLabel(de.lanteno.mediatool.Resources.getString("NewFolderDialog.Labels.Name")), UI
                .rightAlignedConstraints().span
                (2));
        content.add(nameField, new CC().span().growX());
        
        // The default text is set before the document listener is attached, so no validation runs
        // for it here.
        nameField.setText(de.lanteno.mediatool.Resources.getString("NewFolderDialog.TextFields.DefaultText"));

        nameField.getDocument().addDocumentListener(new NewFolderDocumentListener(this, this));
        nameField.addActionListener(e -> {
            if (valid) {
                onOk();
            }
        });

        try {
            // Validates the initial default text so the OK button and the message match it before
            // the user types.
            unbindEnablement();
        } catch (IOException ioEx) {
            // layoutContent cannot declare IOException, so it is wrapped in the unchecked
            // FsException.
            throw new FsException(ioEx);
        }
    }

    @Override
    protected void onOk() {
        try {
            Folder newFolder = defaultFlags();

            // Null comes from an empty name; nothing is created then, but super.onOk still runs.
            if (newFolder != null) {
                newFolder.create();

                action.eventBus.publish(EventFactory.createFolderCreation(newFolder, true));
                action.folderManager.publishPathEvents(Collections.singleton(newFolder));
            }
        } catch (IOException e) {
            ErrorDialogs.showError(action.registry, this, e);
        }

        super.onOk();
    }

    /**
     * Returns null for an empty name; otherwise returns the child of parentFolder with that name,
     * which onOk then creates.
     */
    private Folder defaultFlags() throws IOException {
        String name = nameField.getText();
        if (Strings.isNullOrEmpty(name)) {
            return null;
        }

        Folder newFolder = action.parentFolder.resolve(name);

        return newFolder;
    }

    final void unbindEnablement() throws IOException {

        String name = nameField.getText();

        clearMessage();
        valid = true;

        // The empty check comes first. For example, "" sets FolderNameRequired, a name that
        // matches an existing child such as "Photos" sets AlreadyExists, and any other name leaves
        // valid true.
        if (Strings.isNullOrEmpty(name)) {
            valid = false;
            setMessage(de.lanteno.mediatool.Resources.getString("NewFolderDialog.Warings.FolderNameRequired"));
        } else if (action.parentFolder.findChild(name) != null) {
            valid = false;
            setMessage(de.lanteno.mediatool.Resources.getString("NewFolderDialog.Warings.AlreadyExists"));
        }

        setOkEnabled(valid);
    }
}
