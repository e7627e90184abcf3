/*
 * Toggles focus debugging: if ActionNames already holds a focus listener it stops debugging,
 * otherwise it starts it, and in both cases marks the menu item selected to match the new state.
 */
package de.lanteno.mediatool.indexing;

import de.lanteno.swing.debug.ActionNames;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JMenuItem;

class FocusOwnerAction extends AbstractAction {
    final JMenuItem menuItem;
    final DevelopmentMenuBuilder owner;

    FocusOwnerAction(DevelopmentMenuBuilder owner, JMenuItem menuItem) {
        this.owner = owner;
        this.menuItem = menuItem;
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        if (owner.isFocusOwnerActive()) {
            ActionNames.stopFocusDebugging();
            menuItem.setSelected(false);
        } else {
            ActionNames.startFocusDebugging();
            menuItem.setSelected(true);
        }
    }
}
