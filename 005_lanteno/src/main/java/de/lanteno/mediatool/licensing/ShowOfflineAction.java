/*
 * Makes the WelcomeStep's hidden offline button visible; WelcomeStep binds this action to
 * Ctrl+Alt+O and Meta+Alt+O.
 */
package de.lanteno.mediatool.licensing;

import de.lanteno.ui.action.BaseAction;

import java.awt.event.ActionEvent;

class ShowOfflineAction extends BaseAction {

    final WelcomeStep owner;

    ShowOfflineAction(WelcomeStep owner) {
        this.owner = owner;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        owner.offlineButton.setVisible(true);
    }

}
