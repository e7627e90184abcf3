package de.lanteno.mediatool.licensing;

import de.lanteno.state.StateContext;
import de.lanteno.state.actions.NamedAction;

import java.awt.event.ActionEvent;

/**
 * Key-bound counterpart of WindowCloseListener: the CloseDialog binding moves to LicenseInfoState
 * rather than closing the dialog.
 */
class ActionCloseListener extends NamedAction {

    final StateContext controller;
    final InfoDialog dialog;

    ActionCloseListener(InfoDialog dialog, StateContext controller) {
        this.controller = controller;
        this.dialog = dialog;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        controller.transitionTo(LicenseInfoState.simpleName);
    }

}
