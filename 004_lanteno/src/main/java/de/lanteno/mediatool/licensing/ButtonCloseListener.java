package de.lanteno.mediatool.licensing;

import de.lanteno.statemachine.StateMachine;
import de.lanteno.statemachine.swing.ActionHandler;

import java.awt.event.ActionEvent;

/**
 * Button counterpart of CloseListener, so a button and the window frame reach the same close
 * state.
 */
class ButtonCloseListener extends ActionHandler {
    final ClosableState parent;
    final StateMachine callback;

    ButtonCloseListener(ClosableState parent, StateMachine callback) {
        this.parent = parent;
        this.callback = callback;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Ignores the event details; every click makes the same transition.
        callback.transitionTo(CloseState.stateName);
    }
}
