/*
 * Menu action that copies through the owner component's TransferHandler: it swaps the event's
 * source to that component, then delegates to Swing's shared copy action.
 */
package de.lanteno.mediatool.browse;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.TransferHandler;

class CopyAction2 extends AbstractAction {

    final ItemActions owner;

    CopyAction2(ItemActions owner, String text) {
        super(text);
        this.owner = owner;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        e.setSource(owner.component);
        TransferHandler.getCopyAction().actionPerformed(e);
    }
}
