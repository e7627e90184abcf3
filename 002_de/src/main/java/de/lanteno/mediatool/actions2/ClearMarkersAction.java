/*
 * Toolbar action that clears both the in point and the out point on the toolbar's controller.
 */
package de.lanteno.mediatool.actions2;

import de.lanteno.media.av.common.Timestamp2;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class ClearMarkersAction extends AbstractAction {
    final PlayerToolbar owner;

    ClearMarkersAction(PlayerToolbar owner0, String name) {
        super(name);
        owner = owner0;
    }

    @Override
    public void actionPerformed(ActionEvent evt) {
        // The explicit casts pick the Timestamp2 overloads for the null argument.
        owner.controller.setInPoint((Timestamp2) null);
        owner.controller.setOutPoint((Timestamp2) null);
    }
}
