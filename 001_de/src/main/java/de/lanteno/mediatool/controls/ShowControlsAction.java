/*
 * Action that calls setPlaying(true) on its MediaPlayerControls host and does nothing else.
 */
package de.lanteno.mediatool.controls;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class ShowControlsAction extends AbstractAction {
    final MediaPlayerControls actions;

    ShowControlsAction(MediaPlayerControls host) {
        this.actions = host;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        actions.setPlaying(true);
    }
}
