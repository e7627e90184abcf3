/*
 * Renames one file. The name field starts with the current name and is revalidated on every edit.
 * OK, from the button or from Enter in the field, asks the owner's renamer to rename the file. A
 * failed rename shows an error and leaves the dialog open.
 */
package de.lanteno.mediatool.actions;

import com.google.common.base.Strings;

import de.lanteno.mediatool.ErrorDialogs;
import de.lanteno.mediatool.Resources;
import de.lanteno.content.RegularFile;
import de.lanteno.content.FsException;
import de.lanteno.swing.LayoutConstants;
import de.lanteno.swing.dialog.ButtonDialog;
import de.lanteno.swing.dialog.ButtonType;
import de.lanteno.swing.plaf.dark.UI;

import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.io.IOException;

import javax.swing.JTextField;

import net.miginfocom.layout.CC;
import net.miginfocom.swing.MigLayout;

class RenameDialog extends ButtonDialog<Void> {
    JTextField nameField;
    /**
     * Set only by validateInput; Enter in the name field triggers OK only while this is true.
     */
    private boolean valid;
    final RegularFile item;
    final DefaultRenameAction owner;

    RenameDialog(DefaultRenameAction owner, Window parent, String name, Dialog.ModalityType modalityType, ButtonType[] options, RegularFile item) {
        super(parent, name, modalityType, options);
        this.owner = owner;
        this.item = item;
    }

    @Override
    protected void buildContent(Container content) {

        content.setLayout(new MigLayout(LayoutConstants.dialogLayout(), LayoutConstants.createRowConstraints(8)));

        nameField = new JTextField(30);
        content.add(UI.createFieldLabel(Resources.getText("RenameItemDialog.Labels.Name")), UI.rightAlignConstraints().span(2));
        content.add(nameField, new CC().span().growX());
        nameField.setText(item.getName());
        // The listener is added after setText, so the initial text does not fire it; the explicit
        // validateInput call below covers that case.
        nameField.getDocument().addDocumentListener(new RenameDocumentListener(this, this));
        nameField.addActionListener(e -> {
            if (valid) {
                onOk();
            }
        });

        try {
            // The unchanged initial name fails validation, so OK starts disabled with the "input
            // new name" message. An IOException is rethrown as FsException.
            validateInput();
        } catch (IOException e) {
            throw new FsException(e);
        }

        addWindowListener(new SelectNameOnOpenListener(this));
    }

    @Override protected void onOk() {
        // Any exception from the rename is shown through the owner's error dialog, and the method
        // returns early, so the dialog stays open for another try.
        try {
            owner.renamer.renameFile(item, nameField.getText());
        } catch (Exception e) {
            ErrorDialogs.showError(owner.selectionProvider, this, e);
            return;
        }
        super.onOk();
    }


    /**
     * The checks run in order and the first failure sets the message: empty name, unchanged name,
     * a sibling in the same parent with exactly that name, then a file that is not writable. For
     * example, renaming a.mp4 to b.mp4 when b.mp4 already exists shows the already-exists warning.
     * OK is enabled only if every check passes.
     */
    final void validateInput() throws IOException {
        String text = nameField.getText();
        clearMessage();
        valid = true;

        if (Strings.isNullOrEmpty(text)) {
            valid = false;
            setMessage(Resources.getText("RenameItemDialog.Warnings.ItemNameRequired"));
        } else if (text.equals(item.getName())) {
            valid = false;
            setMessage(Resources.getText("RenameItemDialog.Warnings.InputNewItemName"));

        } else if (item.getParent().filterEntries(item1 -> text.equals(item1.getName())).first().isPresent()) {
            valid = false;
            setMessage(Resources.getText("RenameItemDialog.Warnings.AlreadyExists"));
        } else if (!item.isWritable()) {
            valid = false;
            setMessage(Resources.getText("RenameItemDialog.Warnings.NotWritable"));
        }
        setOkEnabled(valid);
    }
}
