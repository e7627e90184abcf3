package de.lanteno.swing.async;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/** Our debugging action.  Notice that this action is bound to a KeyStroke
 of "meta shift D". */
class DebugAction extends AbstractAction {
  final String message;

  DebugAction(String message) {
    this.message = message;
  }

  /**
   * Writes to standard error, so output appears without any logging setup.
   */
  @Override
  public void actionPerformed(ActionEvent ae) {
    System.err.println("DEBUG: recieved " + message + " " + ae);
  }
}
