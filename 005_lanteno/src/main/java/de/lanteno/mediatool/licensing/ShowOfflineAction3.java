/*
 * Keyboard action that reveals the offline-activation button of the SerialNumberState it was
 * created for; SerialNumberState binds it to its shortcut keys.
 */
package de.lanteno.mediatool.licensing;

import de.lanteno.ui.action.BaseAction;

import java.awt.event.ActionEvent;

class ShowOfflineAction3 extends BaseAction {

    final SerialNumberState dialog;

    ShowOfflineAction3(SerialNumberState dialog) {
        this.dialog = dialog;
    }

    @Override
    public void actionPerformed(final ActionEvent e) {
        dialog.offlineButton.setVisible(true);
    }

}
