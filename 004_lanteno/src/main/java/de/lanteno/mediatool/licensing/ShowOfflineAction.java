/*
 * Swing action that makes a welcome page's offline button visible. Each constructor captures its
 * owner, and the action reads the owner's offlineButton field only when it fires.
 */
package de.lanteno.mediatool.licensing;

import java.awt.event.ActionEvent;
import java.util.function.Supplier;

import javax.swing.JButton;

import de.lanteno.ui.action.BaseAction;

class ShowOfflineAction extends BaseAction {

    final Supplier<JButton> offlineButton;

    ShowOfflineAction(WelcomeSerialNumberState<?> owner) {
        this.offlineButton = () -> owner.offlineButton;
    }

    /**
     * The newer version's token welcome page.
     */
    ShowOfflineAction(WelcomeStep<?> owner) {
        this.offlineButton = () -> owner.offlineButton;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        offlineButton.get().setVisible(true);
    }
}
