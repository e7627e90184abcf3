/*
 * Asks for a new name for the action's folder and validates it on every edit through
 * RenameFolderNameListener. On OK it moves the folder to the new name in the same parent through
 * eventBus.addFolders, then posts a rename event to store. The field starts with the current name,
 * which validateName rejects, so OK stays disabled until the text changes.
 */
package de.lanteno.mediatool.folders;

import com.google.common.base.Strings;

import de.lanteno.content.Folder;
import de.lanteno.content.MoveOption;
import de.lanteno.content.ResourceException;
import de.lanteno.mediatool.ErrorDialogs;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.events.EventFactory;
import de.lanteno.mediatool.filter.BrowserView;
import de.lanteno.mediatool.filter.ViewUtils;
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

class RenameFolderDialog extends ButtonDialog<Void>
{
    final RenameFolderAction action;

    RenameFolderDialog(RenameFolderAction action, Window owner, String title, Dialog.ModalityType modalityType, ButtonType... buttons)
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
        nameLabel = UI.createFieldLabel(Resources.getText("RenameFolderDialog.Labels.Name"));


        c.add(nameLabel, UI.rightAlignConstraints().span(2));
        c.add(nameField, new CC().span().growX());

        // Prefilled before the listener is registered. The explicit validateName call below then
        // disables OK, because an unchanged name is invalid.
        nameField.setText(this.action.folder.getName());
        nameField.getDocument().addDocumentListener(new RenameFolderNameListener(this, this));
        nameField.addActionListener(e -> {

            // Enter in the field checks the same valid flag that enables the OK button.
            if (RenameFolderDialog.this.valid)
            {
                onOk();
            }
        });

        try
        {
            validateName();
        } catch (IOException e) {
            // Rethrown unchecked, because buildContent declares no checked exceptions.
            throw new ResourceException(e);
        }
    }

    private JTextField nameField;

    private boolean valid;

    @Override
    protected void onOk()
    {
        try
        {
            final Folder folder = createFolder();

            if (folder == null)
            {
                // Returning here skips super.onOk() and leaves everything unchanged.
                return;
            }

            RenameFolderAction.LOGGER.debug("Renaming {} -> {}", this.action.folder, folder);

            // Detail views of the old folder are disposed before it is moved.
            ViewUtils.disposeDetailViews(this.action.session.getInstance(BrowserView.class), Collections.singleton(this.action.folder));

            // a rename that only changes the case has to replace the existing entry
            if (!folder.getPath().equals(this.action.folder.getPath())
                     && folder.getPath().toString().equalsIgnoreCase(this.action.folder.getPath().toString()))
            {
                // Renaming Clips to clips gives paths that differ but match when case is ignored,
                // so the move takes this branch; renaming Clips to Footage takes the plain call
                // below.
                this.action.eventBus.addFolders(this.action.folder, folder, MoveOption.REPLACE_EXISTING);
            }
            else
            {
                this.action.eventBus.addFolders(this.action.folder, folder);
            }

            // The event is posted only after addFolders returns. A failure there jumps to the
            // error dialog, and no event is sent.
            this.action.store.post(EventFactory.createFolderRenameEvent(this.action.folder, folder, true));
        } catch (Exception e) {
            ErrorDialogs.showError(this.action.session, this, e);
        }

        // Runs after success or after a shown error, unlike the empty-name return above.
        super.onOk();
    }

    private Folder createFolder()
    {
        String name;

        name = nameField.getText();

        if (Strings.isNullOrEmpty(name))
        {
            return null;
        }

        // Resolved against the parent, so a rename never moves the folder into another folder.
        return this.action.folder.getParent().resolveFolder(name);
    }

    final void validateName() throws IOException
    {
        String name = nameField.getText();

        clearMessage();
        this.valid = true;

        // The checks run in order and only the first failure is shown; OK is enabled only when
        // none fails.
        if (Strings.isNullOrEmpty(name))
        {
            this.valid = false;
            setMessage(Resources.getText("RenameFolderDialog.Warnings.FolderNameRequired"));
        } else if (name.equals(this.action.folder.getName())) {
            this.valid = false;
            setMessage(Resources.getText("RenameFolderDialog.Warnings.InputNewFolderName"));
        } else if (this.action.folder.getParent().filterEntries(entry -> name.equals(entry.getName())).first().isPresent()) {
            this.valid = false;
            setMessage(Resources.getText("RenameFolderDialog.Warnings.AlreadyExists"));
        }
        setOkEnabled(this.valid);
    }
}
