/*
 * Shows the application's error dialog for a freshly created test exception, parented to the
 * window of the triggering event; the exception is passed in directly, never thrown.
 */
package de.lanteno.mediatool.indexing;

import de.lanteno.swing.EventWindows;
import de.lanteno.mediatool.ErrorDialogs;
import de.lanteno.swing.WindowUtils;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class UnhandledErrorAction extends AbstractAction {
    final DevelopmentMenuBuilder owner;

    UnhandledErrorAction(DevelopmentMenuBuilder owner) {
        this.owner = owner;
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        ErrorDialogs.showError(
            owner.registry,
            EventWindows.windowFor(event),
            new Exception("This is a test!"));
    }
}
