/*
 * Marks a dialog that ended without OK or Cancel: on windowClosed it stores WINDOW_CLOSED, but
 * only when close() has not already stored a result.
 */
package de.lanteno.swing.builder;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class CloseListener extends WindowAdapter {

  final BaseDialog dialog;

  CloseListener(BaseDialog dialog) {
    this.dialog = dialog;
  }
  @Override
  public void windowClosed(WindowEvent e) {

    BaseDialog.LOG.debug("Window closed");

    if (dialog.result == null) {
      dialog.result = DialogResult.WINDOW_CLOSED;
    }
  }
}
