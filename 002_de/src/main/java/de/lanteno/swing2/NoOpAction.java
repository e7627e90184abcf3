/*
 * An Action whose performing does nothing; ActionList exposes a shared instance as noOp.
 */
package de.lanteno.swing2;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

final class NoOpAction extends AbstractAction {
  @Override
  public void actionPerformed(ActionEvent e) {
    // NO-OP
  }
}
