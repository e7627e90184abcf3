/*
 * Hands out a new DeleteActionBuilder on every create() call, sharing the injected
 * SwingApplication, so each confirmation starts with the window, resources and partial flag unset.
 */
package de.lanteno.mediatool.delete;

import de.lanteno.swing2.SwingApplication;

import javax.inject.Inject;

public class DeleteActionFactory {

    private final SwingApplication selectionSource;

    @Inject
    public DeleteActionFactory(SwingApplication selectionSource) {
        this.selectionSource = selectionSource;
    }

    public DeleteActionBuilder create() {
        return new DeleteActionBuilder(this, selectionSource);
    }
}
