/*
 * Asks the current key window to zoom by sending the selector on the AppKit main thread without
 * waiting; which window is affected depends on key focus when the item is clicked.
 */
package de.lanteno.mediatool.indexing;

import de.lanteno.apple.frameworks.appkit.NSApplication;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Action to zoom a window.
 */
class ZoomAction extends AbstractAction {
    final WindowMenuBuilder owner;

    ZoomAction(WindowMenuBuilder owner) {
        this.owner = owner;
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        NSApplication.sharedApplication().keyWindow().performSelectorOnMainThread_WithObject_waitUntilDone(
            "zoom:",
            NSApplication.sharedApplication(),
            false);
    }
}
