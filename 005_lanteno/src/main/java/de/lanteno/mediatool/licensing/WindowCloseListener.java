/*
 * Window listener that turns a close request into a transition to the license info state. Only the
 * state context is stored.
 */
package de.lanteno.mediatool.licensing;

import de.lanteno.state.StateContext;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class WindowCloseListener extends WindowAdapter {

    final StateContext controller;

    WindowCloseListener(InfoDialog dialog, StateContext controller) {
        this.controller = controller;
    }

    @Override
    public void windowClosing(WindowEvent e) {
        controller.transitionTo(LicenseInfoState.simpleName);
    }
}
