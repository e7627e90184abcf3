/*
 * Swing action that reveals the hidden offline button of a WelcomeMainState.
 */
package de.lanteno.mediatool.licensing;

import de.lanteno.ui.action.BaseAction;

import java.awt.event.ActionEvent;

class OfflineAction extends BaseAction {
  final WelcomeMainState dialog;
  OfflineAction(WelcomeMainState welcomeMain) {
    super();
    this.dialog = welcomeMain;
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    // The button is hidden again on every repaint of that state, so it shows only after this
    // action fires.
    dialog.offlineButton.setVisible(true);
  }
}
