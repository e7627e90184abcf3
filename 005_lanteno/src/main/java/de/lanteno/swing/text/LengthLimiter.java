package de.lanteno.swing.text;

import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Keeps a text field's text at most charLimit characters long: text that grows past the limit is
 * cut back to its first charLimit characters. The document cannot be changed while it notifies, so
 * the cut runs later on the event thread.
 */
class LengthLimiter implements DocumentListener {

  final int charLimit;
  final JTextField textField;

  LengthLimiter(int charLimit, JTextField textField) {
    this.charLimit = charLimit;
    this.textField = textField;
  }

  @Override
  public void insertUpdate(DocumentEvent e) {
    if (e.getDocument().getLength() > charLimit) {
      SwingUtilities.invokeLater(() -> {
        String text = textField.getText();
        if (text.length() > charLimit) {
          textField.setText(text.substring(0, charLimit));
        }
      });
    }
  }

  @Override
  public void removeUpdate(DocumentEvent e) {
  }

  @Override
  public void changedUpdate(DocumentEvent e) {
  }
}
