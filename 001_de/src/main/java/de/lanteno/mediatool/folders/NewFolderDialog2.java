/*
 * Modal dialog that asks for a new folder name, prefilled with a default text, and creates it
 * under the browser's selected folder. On OK it starts a CreateFolderTask, which calls
 * getCreatedFolder from its worker thread, creates the resolved folder and then reloads the
 * browser's entries; the dialog closes without waiting for that.
 */
package de.lanteno.mediatool.folders;

import com.google.common.base.Strings;

import de.lanteno.content.Folder;
import de.lanteno.mediatool.Resources;
import de.lanteno.swing.LayoutConstants;
import de.lanteno.swing.dialog.ButtonDialog;
import de.lanteno.swing.dialog.ButtonType;
import de.lanteno.swing.plaf.dark.UI;

import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;

import javax.swing.JTextField;

import net.miginfocom.layout.CC;
import net.miginfocom.swing.MigLayout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class NewFolderDialog2 extends ButtonDialog<Folder> {

    private static final Logger logger = LoggerFactory.getLogger(NewFolderDialog2.class);

    final ResourceBrowser browser;
    private JTextField nameField;

    public NewFolderDialog2(final Window owner, final ResourceBrowser browser) {
        super(owner, Resources.getText("NewFolderDialog.Title"), Dialog.ModalityType.APPLICATION_MODAL, ButtonType.SHORT_MESSAGE, ButtonType.OK_BUTTON, ButtonType.CANCEL_BUTTON);
        this.browser = browser;
    }

    @Override
    protected void buildContent(final Container contentPane) {
        contentPane.setLayout(new MigLayout(LayoutConstants.createPaddedLayout(), LayoutConstants.createRowsSpec(8)));

        this.nameField = new JTextField();
        contentPane.add(UI.createFieldLabel(Resources.getText("NewFolderDialog.Labels.Name")), UI.rightAlignConstraints().span(2));
        contentPane.add(this.nameField, new CC().span().growX());

        this.nameField.setText(Resources.getText("NewFolderDialog.TextFields.DefaultText"));
    }

    final Folder getCreatedFolder() {
        final String name = this.nameField.getText();
        // An empty field yields null, so CreateFolderTask creates nothing but still sets the
        // listing state and reloads the entries.
        if (Strings.isNullOrEmpty(name)) {
            return null;
        }
        // The text goes unchanged to resolveFolder on whichever folder is selected when the task
        // runs, not when the dialog opened.
        return browser.getSelectedFolder().resolveFolder(name);
    }

    @Override
    protected void onOk() {
        // Started before super.onOk(). The task reads the name field itself, and the dialog
        // does not wait for the folder to exist.
        new CreateFolderTask(this).execute();
        super.onOk();
    }
}
