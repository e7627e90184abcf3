/*
 * Asks for a folder name under the action's parent folder and creates that folder on OK. OK stays
 * enabled only while the name passes validateName. Validation runs once while the content is built
 * and again on every text change through NewFolderNameListener. Pressing Enter in the field
 * confirms only while the last validation passed.
 */
package de.lanteno.mediatool.folders;

import com.google.common.base.Strings;

import de.lanteno.content.Folder;
import de.lanteno.content.ResourceException;
import de.lanteno.mediatool.ErrorDialogs;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.events.EventFactory;
import de.lanteno.process.AppDirectories;
import de.lanteno.swing.LayoutConstants;
import de.lanteno.swing.dialog.ButtonDialog;
import de.lanteno.swing.dialog.ButtonType;
import de.lanteno.swing.plaf.dark.UI;

import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.io.IOException;
import java.util.Collections;

import javax.swing.JLabel;
import javax.swing.JTextField;

import net.miginfocom.layout.CC;
import net.miginfocom.swing.MigLayout;

class NewFolderDialog extends ButtonDialog<Void>
{
    final NewFolderAction action;

    NewFolderDialog(NewFolderAction action, Window owner, String title, Dialog.ModalityType modalityType, ButtonType... buttons)
    {
        super(owner, title, modalityType, buttons);

        this.action = action;
    }

    @Override
    protected void buildContent(Container c)
    {
        c.setLayout(new MigLayout(LayoutConstants.createPaddedLayout(), LayoutConstants.createRowsSpec(8)));

        final JLabel nameLabel;

        nameField = new JTextField();
        nameLabel = UI.createFieldLabel(Resources.getText("NewFolderDialog.Labels.Name"));


        c.add(nameLabel, UI.rightAlignConstraints().span(2));
        c.add(nameField, new CC().span().growX());

        // The default text is set before the listener is added, so setting it does not trigger
        // validation; the explicit validateName call below covers it.
        nameField.setText(Resources.getText("NewFolderDialog.TextFields.DefaultText"));
        nameField.getDocument().addDocumentListener(new NewFolderNameListener(this, this));
        // Enter in the field checks the same valid flag that enables the OK button, so an invalid
        // name is ignored.
        nameField.addActionListener(e -> {
            if (NewFolderDialog.this.valid)
            {
                onOk();
            }
        });

        try
        {
            validateName();
        } catch (IOException e) {
            // An IOException while checking the initial name is rethrown unchecked, because
            // buildContent declares no checked exceptions.
            throw new ResourceException(e);
        }
    }

    private JTextField nameField;

    /**
     * Written only by validateName; false disables OK and blocks Enter.
     */
    private boolean valid;

    @Override
    protected void onOk()
    {
        try
        {
            Folder folder = createFolder();

            if (folder != null)
            {
                // The folder is created before the event and metadata calls. If create throws,
                // neither call runs and the error is shown instead.
                folder.create();

                this.action.store.post(EventFactory.createFolderCreationEvent(folder, true));

                this.action.eventBus.addMetadata(Collections.singleton(folder));
            }
        } catch (Exception e) {
            ErrorDialogs.showError(this.action.session, this, e);
        }

        // Reached in every case: after success, after an empty name, or after a shown error.
        super.onOk();
    }

    private Folder createFolder()
    {
        String name;

        name = nameField.getText();

        // An empty name yields null, which onOk treats as nothing to create.
        if (Strings.isNullOrEmpty(name))
        {
            return null;
        }

        return this.action.parentFolder.resolveFolder(name);
    }

    final void validateName() throws IOException
    {
        String name = nameField.getText();

        clearMessage();
        this.valid = true;

        // The checks run in order and only the first failure is shown. An empty name reports that
        // a name is required, without consulting the parent's entries or the name syntax.
        if (Strings.isNullOrEmpty(name))
        {
            this.valid = false;
            setMessage(Resources.getText("NewFolderDialog.Warnings.FolderNameRequired"));
        } else if (this.action.parentFolder.resolveEntry(name) != null) {
            this.valid = false;
            setMessage(Resources.getText("NewFolderDialog.Warnings.AlreadyExists"));
        } else if (!AppDirectories.isValidName(name)) {
            this.valid = false;
            setMessage(Resources.getText("NewFolderDialog.Warnings.InvalidFolderName"));
        }
        setOkEnabled(this.valid);
    }
}
