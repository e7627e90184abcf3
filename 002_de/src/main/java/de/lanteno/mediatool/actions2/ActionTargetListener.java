/*
 * Moves keyboard focus to the active view of the browser held by the registered BrowseView action
 * when fired; nothing happens while that action has no browser.
 */
package de.lanteno.mediatool.actions2;

import de.lanteno.mediatool.browse.BrowsePanel;
import de.lanteno.mediatool.browse.BrowseView;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ActionTargetListener implements ActionListener {
    final PlayerToolbar owner;

    ActionTargetListener(PlayerToolbar owner0) {
        owner = owner0;
    }

    @Override
    public void actionPerformed(ActionEvent evt) {
        BrowsePanel browser = owner.actionFactory.getRegistered(BrowseView.class).getBrowser();
        if (browser != null) {
            browser.focusActiveView();
        }
    }
}
