/*
 * Wraps a CreateMarkerAction under its own enabled rule. It takes the wrapped action's name once,
 * at construction, and forwards every event to it.
 */
package de.lanteno.mediatool.controls;

import de.lanteno.mediatool.dialogs.CreateMarkerAction;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class DelegatingAction extends AbstractAction {
    final CreateMarkerAction action;
    final MediaPlayerControls actions;

    DelegatingAction(MediaPlayerControls host, CreateMarkerAction action) {
        this.actions = host;
        this.action = action;
        putValue(NAME, action.getValue(NAME));
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        action.actionPerformed(e);

    }

    /**
     * Enabled while the player has an in point or an out point. actionPerformed itself does not
     * check this.
     */
    @Override
    public boolean isEnabled() {
        return actions.player.getInPoint() != null || actions.player.getOutPoint() != null;
    }
}
