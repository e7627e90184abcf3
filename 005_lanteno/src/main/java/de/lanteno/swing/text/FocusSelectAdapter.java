/*
 * Selects all text when the field gains focus, except while the popup is requesting focus or right
 * after a temporary loss. A permanent loss cancels the popup, which restores the committed text.
 */
package de.lanteno.swing.text;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.JTextField;

class FocusSelectAdapter extends FocusAdapter {

  boolean skipSelectAll;
  final JTextField textField;
  final SuggestionPopup owner;

  FocusSelectAdapter(SuggestionPopup owner, JTextField textField) {
    this.textField = textField;
    this.owner = owner;
  }

  @Override
  public void focusGained(FocusEvent e) {
    SuggestionSupport.LOG.debug("focus gained {}", e);
    if (!owner.requestingFocus) {
      if (!skipSelectAll) {
        textField.selectAll();
      }
    }
    // The flag is reset on every gain, so it skips only the first gain after a temporary loss.
    skipSelectAll = false;
  }

  @Override
  public void focusLost(FocusEvent e) {
    SuggestionSupport.LOG.debug("focus lost {}", e);
    if (!e.isTemporary()) {
      owner.cancel();
    } else {
      skipSelectAll = true;
    }
  }
}
