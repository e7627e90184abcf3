/*
 * Adapter that picks the concrete action for one FullScreenCommand once, at construction, and
 * forwards every event to it.
 */
package de.lanteno.mediatool.controls;

import de.lanteno.swing2.SwingApplication;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;

class FullScreenCommandAction extends AbstractAction {
    private Action action;

    FullScreenCommandAction(PlayerViewControls actionFactory, FullScreenCommand command, SwingApplication injector) {
        ControlActionFactory componentAwareActions = actionFactory.getActionFactory();

        switch (command) {
            // Rotation actions come from PlayerViewControls: true gives left and false gives
            // right. Exit and toggle actions come from its ControlActionFactory, already bound to
            // that factory's component.
            case ROTATE_LEFT:
                action = actionFactory.createRotateAction(true);
                break;

            case ROTATE_RIGHT:
                action = actionFactory.createRotateAction(false);
                break;

            case EXIT_FULL_SCREEN:
                action = componentAwareActions.createExitFullScreenAction();
                break;

            case TOGGLE_FULL_SCREEN:
                action = componentAwareActions.createToggleFullScreenAction();
                break;
        }
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // The switch covers every constant, so action stays null only if a factory method returned
        // null.
        if (action != null) {
            action.actionPerformed(e);
        }
    }
}
