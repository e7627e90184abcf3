/*
 * Asks for a directory path in a modal OK/Cancel dialog. The user can type a path into the text
 * field or pick one with a file chooser, and the dialog's result value is whatever text the field
 * holds. The optional starting text goes into the field at construction, while the prompt, the
 * browse button and the layout are added later in buildContent.
 */
package de.lanteno.mediatool.integration;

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

class DirectoryChooserDialog extends ButtonDialog {
  final JXTextField textField;

  DirectoryChooserDialog(final Window owner, String title, String text) {
    super(owner, title, Dialog.ModalityType.APPLICATION_MODAL, ButtonType.OK_BUTTON, ButtonType.CANCEL_BUTTON);
    textField = new JXTextField();
    // Null or empty text leaves the field blank, so its prompt shows instead.
    if (!Strings.isNullOrEmpty(text)) {
      textField.setText(text);
    }
  }

  public static DirectoryChooserDialogBuilder newBuilder() {
    return new DirectoryChooserDialogBuilder();
  }

  @Override
  protected void buildContent(Container container) {
    container.setLayout(new MigLayout(LayoutConstants.createPaddedLayout(), LayoutConstants.createRowsSpec(8)));
    textField.setPrompt(Resources.formatText("PreferencesDialog.Tabs.Advanced.DirectoryDialogs.Labels.Prompt", new Object[0]));
    container.add(textField, "span, split, growx");

    JButton button = new JButton(Resources.getText("DirChooser.Button.Label"));
    // The chooser is parented to the window that fired the click. When show() yields no value the
    // field is left as it is; otherwise the chosen directory's path replaces the field text.
    button.addActionListener(actionEvent ->
      new FileChooser().parent(EventWindows.windowOf(actionEvent)).show().ifPresent(dir -> textField.setText(dir.getPath())));

    container.add(button, "");
  }

  protected String getText() {
    return textField.getText();
  }

  @Override
  protected Object resultValue() {
    return getText();
  }
}
