/*
 * Menu action that asks the shared AppKit application to arrange all of its windows in front,
 * sending the selector to the main thread and returning without waiting for it to run.
 */
package de.lanteno.mediatool.indexing;

import de.lanteno.apple.frameworks.appkit.NSApplication;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Action to bring all windows to front.
 */
class BringAllToFrontAction extends AbstractAction {
    final WindowMenuBuilder owner;

    BringAllToFrontAction(WindowMenuBuilder owner) {
        this.owner = owner;
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        NSApplication.sharedApplication().performSelectorOnMainThread_WithObject_waitUntilDone(
            "arrangeInFront:",
            NSApplication.sharedApplication(),
            false);
    }
}
