/*
 * Asks the current key window to miniaturize itself by sending the selector on the AppKit main
 * thread without waiting, so the window holding key focus at click time is the one affected.
 */
package de.lanteno.mediatool.indexing;

import de.lanteno.apple.frameworks.appkit.NSApplication;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Action to minimize a window.
 */
class MinimizeAction extends AbstractAction {
    final WindowMenuBuilder owner;

    MinimizeAction(WindowMenuBuilder owner) {
        this.owner = owner;
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        NSApplication.sharedApplication().keyWindow().performSelectorOnMainThread_WithObject_waitUntilDone(
            "miniaturize:",
            NSApplication.sharedApplication(),
            false);
    }
}
