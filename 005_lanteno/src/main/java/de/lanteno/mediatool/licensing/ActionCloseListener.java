/*
 * Key action that InfoDialog binds to "CloseDialog". When triggered, it ignores the event details
 * and moves the state machine to the license info state.
 */
package de.lanteno.mediatool.licensing;

import de.lanteno.ui.StateMachine;
import de.lanteno.state.actions.NamedAction;

import java.awt.event.ActionEvent;

class ActionCloseListener extends NamedAction {

    final StateMachine controller;
    final InfoDialog dialog;

    ActionCloseListener(InfoDialog dialog, StateMachine controller) {
        this.controller = controller;
        this.dialog = dialog;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        controller.transitionTo(LicenseInfoState.simpleName);
    }

}
