/*
 * An action that calls the panel's resetIfNotDetail when performed. It reports itself enabled only
 * while the panel's selection is non-empty.
 */
package de.lanteno.mediatool.filter;

import de.lanteno.ui.action.BaseAction;

import java.awt.event.ActionEvent;

class SelectionAction extends BaseAction {
  
  final  BrowsePanel owner;
  
  SelectionAction(BrowsePanel owner) {
    this.owner = owner;
  }
  
  @Override
  public void actionPerformed(ActionEvent e) {
    owner.resetIfNotDetail();
}

  @Override
  public boolean isEnabled() {
    return !owner.selection().isEmpty();
  }
};
