/*
 * Action that calls setPlaying(false) on its MediaPlayerControls host and does nothing else.
 */
package de.lanteno.mediatool.controls;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class HideControlsAction extends AbstractAction {
    final MediaPlayerControls actions;

    HideControlsAction(MediaPlayerControls host) {
        this.actions = host;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        actions.setPlaying(false);
    }
}
