package de.lanteno.mediatool.browse;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Development-only entry that logs the item's debug string at info level.
 */
class DebugInfoAction extends AbstractAction {

    final ItemActions owner;

    DebugInfoAction(ItemActions owner, String text) {
        super(text);
        this.owner = owner;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        ItemActions.logger.info("View item:\n{}", owner.item.toDebugString());
    }
}
