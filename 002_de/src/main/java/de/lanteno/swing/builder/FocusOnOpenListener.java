/*
 * Puts keyboard focus into a TextPromptDialog's text field when the window first opens, so the
 * user can type without clicking first.
 */
package de.lanteno.swing.builder;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class FocusOnOpenListener extends WindowAdapter {

  final TextPromptDialog dialog;

  FocusOnOpenListener(TextPromptDialog simpleDialog) {
    this.dialog = simpleDialog;
  }
  @Override
  public void windowOpened(WindowEvent e) {
    dialog.textField.requestFocusInWindow();
  }
}
