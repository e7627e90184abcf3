/*
 * Turns a window close request into a transition of the given machine to the license-activated
 * state; InfoDialog pairs it with DO_NOTHING_ON_CLOSE, so this replaces the default close.
 */
package de.lanteno.mediatool.licensing;

import de.lanteno.ui.StateMachine;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class WindowCloseListener extends WindowAdapter {
    final StateMachine page;
    final InfoDialog owner;

    WindowCloseListener(final InfoDialog owner, final StateMachine page) {
        super();
        this.owner = owner;
        this.page = page;
    }

    @Override
    public void windowClosing(WindowEvent e) {
        this.page.transitionTo(LicenseActivatedState.stateName);
    }
}
