/*
 * Action bound in BaseDialog to Escape and Cmd+W. It disposes the dialog without setting a result,
 * so CloseListener records WINDOW_CLOSED.
 */
package de.lanteno.swing.builder;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class CloseAction extends AbstractAction {

  final BaseDialog dialog;

  CloseAction(BaseDialog dialog) {
    this.dialog = dialog;
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    BaseDialog.LOG.debug("closing {}", dialog);
    dialog.dispose();
  }
}
