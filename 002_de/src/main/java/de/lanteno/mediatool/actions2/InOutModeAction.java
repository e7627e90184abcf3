/*
 * Tracks whether Alt is held and notifies the shared listener list whenever that changes; the
 * dialog binds it to both the Alt press and the Alt release keystrokes.
 */
package de.lanteno.mediatool.actions2;

import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;

import javax.swing.AbstractAction;

import de.lanteno.media.player.ListenerList;

class InOutModeAction extends AbstractAction {

    private boolean ctrlDown = false;

    final ListenerList<Boolean> state;

    final PlayerDialog dialog;

    InOutModeAction(final PlayerDialog dialog, final ListenerList<Boolean> state) {
        super();
        this.dialog = dialog;
        this.state = state;
    }

    @Override
    public void actionPerformed(final ActionEvent e) {
        // Alt key held
        boolean down = (e.getModifiers() & InputEvent.ALT_MASK) > 0;
        // Notifies only on a transition, with the old state first: pressing Alt sends (false,
        // true), further Alt events send nothing, and releasing sends (true, false).
        if (down != ctrlDown) {
            state.notifyChanged(ctrlDown, down);
            ctrlDown = down;
        }
    }
}
