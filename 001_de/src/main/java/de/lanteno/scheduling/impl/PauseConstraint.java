/*
 * Refuses to run while the given controller is paused. Releasing it removes it from the
 * controller's job listeners.
 */
package de.lanteno.scheduling.impl;

import de.lanteno.scheduling.Constraint;

class PauseConstraint implements Constraint {

    final RunController runController;

    PauseConstraint(final RunController runController) {
        this.runController = runController;
    }


    public boolean acquire() {
        return !runController.isPaused();
    }

    public void release() {
        runController.task.removeListener(this);
    }
}
