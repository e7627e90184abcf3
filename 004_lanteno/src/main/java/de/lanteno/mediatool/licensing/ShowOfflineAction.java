package de.lanteno.mediatool.licensing;

import java.awt.event.ActionEvent;

import de.lanteno.ui.action.BaseAction;

/**
 * Keyboard action that only reveals the offline button. Navigation happens through the button's
 * own listener.
 */
class ShowOfflineAction extends BaseAction {

    /**
     * Package access to offlineButton is what lets this action reach it.
     */
    final WelcomeSerialNumberState<?> owner;

    ShowOfflineAction(WelcomeSerialNumberState<?> owner) {
        this.owner = owner;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        owner.offlineButton.setVisible(true);
    }
}
