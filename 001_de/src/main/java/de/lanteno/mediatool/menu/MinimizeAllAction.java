/*
 * Window-menu action that asks the shared application to minimize all its windows by sending it
 * "miniaturizeAll:" on the main thread, without waiting.
 */
package de.lanteno.mediatool.menu;

import de.lanteno.apple.frameworks.appkit.NSApplication;
import de.lanteno.ui.action.BaseAction;

import java.awt.event.ActionEvent;

class MinimizeAllAction extends BaseAction {
    final WindowMenu menu;

    MinimizeAllAction(WindowMenu menu, String name) {
        super(name);
        this.menu = menu;
    }
    
    @Override
    public void actionPerformed(ActionEvent event) {
        NSApplication.sharedApplication().performSelectorOnMainThread_WithObject_waitUntilDone(
                "miniaturizeAll:",
                NSApplication.sharedApplication(),
                false);
    }
}
