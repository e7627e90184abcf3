/*
 * Wraps a CreateMarkerAction, copying its name and forwarding events to it, while its enabled
 * state comes from the toolbar's controller.
 */
package de.lanteno.mediatool.actions2;

import de.lanteno.mediatool.dialogs.CreateMarkerAction;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Only enabled if any mark-point has been set.
 */
class MarkerAwareAction extends AbstractAction {
    final CreateMarkerAction action;
    final PlayerToolbar owner;

    MarkerAwareAction(PlayerToolbar owner0, CreateMarkerAction action) {
        owner = owner0;
        this.action = action;
        putValue(NAME, action.getValue(NAME));
    }

    @Override
    public void actionPerformed(ActionEvent evt) {
        action.actionPerformed(evt);
    }

    @Override
    public boolean isEnabled() {
        // Evaluated from the controller's points on every call rather than stored through
        // setEnabled, so no enabled property change is fired when the points change.
        return owner.controller.getInPoint() != null || owner.controller.getOutPoint() != null;
    }
}
