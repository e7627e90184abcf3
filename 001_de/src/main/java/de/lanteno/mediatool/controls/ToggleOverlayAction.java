/*
 * Action that only calls resetPosition() on its MediaPlayerControls host.
 */
package de.lanteno.mediatool.controls;

import de.lanteno.ui.action.BaseAction;

import java.awt.event.ActionEvent;

class ToggleOverlayAction extends BaseAction {
    final MediaPlayerControls actions;

    ToggleOverlayAction(MediaPlayerControls host) {
        this.actions = host;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        actions.resetPosition();
    }
}
