/*
 * Logs the context-menu item's debug string at info level through ItemContextMenu's logger when
 * triggered; nothing is shown to the user.
 */
package de.lanteno.mediatool.browse;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

import de.lanteno.mediatool.filter.ItemContextMenu;

class DebugInfoAction extends AbstractAction {

    final ItemContextMenu owner;

    DebugInfoAction(ItemContextMenu owner, String text) {
        super(text);
        this.owner = owner;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        ItemContextMenu.LOG.info("View item:\n{}", owner.item.toDebugString());
    }
}
