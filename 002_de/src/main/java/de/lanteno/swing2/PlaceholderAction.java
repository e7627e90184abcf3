/*
 * Action used only to hold values and listeners; performing it throws an AssertionError.
 */
package de.lanteno.swing2;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class PlaceholderAction extends AbstractAction {
  PlaceholderAction(NamedActionList owner) {}

  @Override
  public void actionPerformed(ActionEvent e) {
    throw new AssertionError("Should not be called");
  }
}
