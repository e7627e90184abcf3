package de.lanteno.mediatool.licensing;

import de.lanteno.ui.StateMachine;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Routes a window-close request into the state machine as a transition to the close state.
 */
class CloseListener extends WindowAdapter {
    final InfoDialog parent;
    final StateMachine callback;

    CloseListener(InfoDialog parent, StateMachine callback) {
        this.parent = parent;
        this.callback = callback;
    }

    /**
     * Invoked when a window is in the process of being closed.
     * The close operation can be overridden at this point.
     */
    @Override
    public void windowClosing(WindowEvent e) {
        // Fires on every close request, whatever state the machine is in.
        callback.transitionTo(LicenseActivatedState.stateName);
    }
}
