/*
 * Window listener that moves keyboard focus onto the player's video renderer when the dialog
 * window first opens.
 */
package de.lanteno.mediatool.actions2;

import java.awt.Component;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class DialogOpenAdapter extends WindowAdapter {

    /**
     * The video renderer is cast to an AWT Component when the window opens, so it must be one.
     */
    final PlayerController player;

    final PlayerDialog dialog;

    DialogOpenAdapter(final PlayerDialog dialog, final PlayerController player) {
        super();
        this.dialog = dialog;
        this.player = player;
    }

    @Override
    public void windowOpened(final WindowEvent e) {
        ((Component) player.getVideoRenderer()).requestFocusInWindow();
    }
}
