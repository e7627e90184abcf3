/*
 * Swing action that flips the primary or secondary mode of a TableSelectionHelper by setting the
 * inverse of its current flag; if both constructor flags are true, only the primary mode changes,
 * and if neither is, nothing happens.
 */
package de.lanteno.swing;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class ToggleAction extends AbstractAction {

  private boolean togglePrimary;
  private boolean toggleSecondary;
  final TableSelectionHelper owner;

  public ToggleAction(TableSelectionHelper owner, boolean togglePrimary, boolean toggleSecondary) {
    this.owner = owner;
    this.togglePrimary = togglePrimary;
    this.toggleSecondary = toggleSecondary;
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    if (togglePrimary) {
      owner.setPrimaryMode(!owner.primaryMode);
    } else if (toggleSecondary) {
      owner.setSecondaryMode(!owner.secondaryMode);
    }
  }
}
