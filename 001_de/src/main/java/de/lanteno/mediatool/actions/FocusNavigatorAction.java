/*
 * Action, labelled from the View.Actions.Focus.Navigator text, that asks the injected Navigator to
 * refresh when performed.
 */
package de.lanteno.mediatool.actions;

import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.navigator.Navigator;
import de.lanteno.ui.action.BaseAction;

import java.awt.event.ActionEvent;

import javax.inject.Inject;

public class FocusNavigatorAction extends BaseAction {

  private final Navigator navigator;

  @Inject
  public FocusNavigatorAction(Navigator navigator) {
    // Only a label is passed to the superclass, no icon.
    super(Resources.getText("View.Actions.Focus.Navigator")); //$NON-NLS-1$
    this.navigator = navigator;
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    navigator.refresh();
  }

}
