/*
 * Swing action for a dialog button: each time it fires, the given state machine transitions to
 * LicenseActivatedState's state name, whatever the event carries.
 */
package de.lanteno.mediatool.licensing;

import de.lanteno.ui.StateMachine;
import de.lanteno.ui.action.BaseAction;

import java.awt.event.ActionEvent;

class ButtonCloseListener extends BaseAction {
    final InfoDialog parent;
    final StateMachine callback;

    ButtonCloseListener(InfoDialog parent, StateMachine callback) {
        this.parent = parent;
        this.callback = callback;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        callback.transitionTo(LicenseActivatedState.stateName);
    }
}
