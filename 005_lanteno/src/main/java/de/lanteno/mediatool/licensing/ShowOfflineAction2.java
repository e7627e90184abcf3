/*
 * Swing action that makes the welcome page's offline activation button visible; the page otherwise
 * keeps it hidden.
 */
package de.lanteno.mediatool.licensing;

import de.lanteno.ui.action.BaseAction;

import java.awt.event.ActionEvent;

class ShowOfflineAction2 extends BaseAction {
    final WelcomePage page;

    ShowOfflineAction2(WelcomePage page) {
        this.page = page;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        this.page.offlineButton.setVisible(true);
    }
}
