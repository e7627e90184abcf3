/*
 * Treats every document change made outside suppressUpdate as user input. The new text becomes the
 * popup's committed text, and suggestions are refreshed without the explicit flag.
 */
package de.lanteno.swing.text;

import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;

import de.lanteno.swing.listener.DocumentAdapter;

class TextChangeListener extends DocumentAdapter {
  final JTextField textField;
  final SuggestionPopup owner;

  TextChangeListener(SuggestionPopup owner, JTextField textField) {
    this.textField = textField;
    this.owner = owner;
  }

  @Override
  protected void documentChanged(DocumentEvent e) {
    if (!owner.suppressUpdate) {
      owner.committedText = textField.getText();
      owner.updateSuggestions(false);
    }
  }
}
