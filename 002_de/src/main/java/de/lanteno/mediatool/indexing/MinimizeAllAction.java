/*
 * Asks the shared AppKit application to miniaturize all its windows, sending the selector to the
 * main thread and returning without waiting for it to run.
 */
package de.lanteno.mediatool.indexing;

import de.lanteno.apple.frameworks.appkit.NSApplication;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Action to minimize all windows.
 */
class MinimizeAllAction extends AbstractAction {
    final WindowMenuBuilder owner;

    MinimizeAllAction(WindowMenuBuilder owner) {
        this.owner = owner;
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        NSApplication.sharedApplication().performSelectorOnMainThread_WithObject_waitUntilDone(
            "miniaturizeAll:",
            NSApplication.sharedApplication(),
            false);
    }
}
