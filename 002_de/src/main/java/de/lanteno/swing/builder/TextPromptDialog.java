/*
 * Modal prompt with one labeled text field. layoutContent builds the label and a field pre-filled
 * with the initial text, then hooks up focus-on-open and Enter-to-OK listeners. The entered text
 * becomes the dialog's value through getResult, which showAndGetValue reads after OK.
 */
package de.lanteno.swing.builder;

import de.lanteno.swing.plaf.dark.UI;

import java.awt.Container;
import java.awt.Window;

import javax.swing.JTextField;
import javax.swing.text.JTextComponent;

import net.miginfocom.swing.MigLayout;

class TextPromptDialog extends BaseDialog {
  /**
   * Package-private so that FocusOnOpenListener can focus it; null until layoutContent runs.
   */
  JTextComponent textField;
  private final String initialText;
  private final String message;

  public TextPromptDialog(Window owner, String title, ModalityType modalityType, DialogOption[] flags, String message, String initialValue) {
    super(owner, title, modalityType, flags);
    this.message = message;
    initialText = initialValue;
  }

  @Override
  protected void layoutContent(Container panel) {
    panel.setLayout(new MigLayout("fill"));

    panel.add(UI.createFieldLabel(message));
    textField = new JTextField(initialText);
    panel.add(textField, "wmin 100");

    addWindowListener(new FocusOnOpenListener(this));
    if (textField instanceof JTextField) {
      ((JTextField) textField).addActionListener(new SubmitOnEnterListener(this));
    }
  }

  protected String getEnteredText() {
    return textField.getText();
  }

  @Override
  protected Object getResult() {
    return getEnteredText();
  }
}
