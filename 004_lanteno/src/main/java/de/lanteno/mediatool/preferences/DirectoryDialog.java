/*
 * Modal OK/Cancel dialog for entering a directory path. The path can be typed into a text field or
 * picked with a file chooser, which writes its choice into the same field. The dialog's result is
 * the field's current text, and instances are made through DirectoryDialogBuilder.
 */
package de.lanteno.mediatool.preferences;

import com.google.common.base.Strings;

import de.lanteno.mediatool.Resources;
import de.lanteno.swing.EventWindows;
import de.lanteno.swing.LayoutConstants;
import de.lanteno.swing.dialog.ButtonDialog;
import de.lanteno.swing.dialog.ButtonType;
import de.lanteno.swing.dialog.FileChooser;

import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;

import javax.swing.JButton;

import net.miginfocom.swing.MigLayout;

import org.jdesktop.swingx.JXTextField;

class DirectoryDialog extends ButtonDialog {

    final JXTextField pathField;

    DirectoryDialog(Window owner, String title, String path) {
        super(owner, title, Dialog.ModalityType.APPLICATION_MODAL, ButtonType.OK_BUTTON, ButtonType.CANCEL_BUTTON);
        // The field is created in the constructor, before buildContent, so the initial path can be
        // set; a null or empty path leaves it blank so the prompt shows.
        pathField = new JXTextField();
        if (!Strings.isNullOrEmpty(path)) {
            pathField.setText(path);
        }
    }

    public static DirectoryDialogBuilder newBuilder() {
        return new DirectoryDialogBuilder();
    }

    @Override
    protected void buildContent(Container contentPane) {
        contentPane.setLayout(new MigLayout(LayoutConstants.createPaddedLayout(), LayoutConstants.createRowsSpec(8)));

        pathField.setPrompt(Resources.formatText("PreferencesDialog.Tabs.Advanced.DirectoryDialogs.Labels.Prompt"));
        contentPane.add(pathField, "span, split, growx");
        JButton btn = new JButton(Resources.getString("DirChooser.Button.Label"));
        // The chooser is parented to the window of the button event; if nothing is chosen the
        // field keeps its text.
        btn.addActionListener(e -> {
            Window w = EventWindows.windowOf(e);
            new FileChooser()
                    .parent(w)
                    .show()
                    .ifPresent(file -> {
                        String pathName = file.getPath();
                        pathField.setText(pathName);
                    });

        });
        contentPane.add(btn, "");
    }

    protected String getPath() {
        return pathField.getText();
    }

    /**
     * Returns the raw field text, possibly empty, with no check of what it names.
     */
    @Override
    protected Object resultValue() {
        return getPath();
    }
}
