/*
 * Window-menu action that asks the shared application to bring all its windows to the front by
 * sending it "arrangeInFront:" on the main thread.
 */
package de.lanteno.mediatool.menu;

import de.lanteno.apple.frameworks.appkit.NSApplication;
import de.lanteno.ui.action.BaseAction;

import java.awt.event.ActionEvent;

class BringAllToFrontAction extends BaseAction {
    
    final WindowMenu menu;

    BringAllToFrontAction(WindowMenu menu, String name) {
        super(name);
        this.menu = menu;
    }
    
    @Override
    public void actionPerformed(ActionEvent event) {
        // Passing false for waitUntilDone queues the selector and returns at once, so the calling
        // thread does not block.
        NSApplication.sharedApplication().performSelectorOnMainThread_WithObject_waitUntilDone(
                "arrangeInFront:",
                NSApplication.sharedApplication(),
                false); 
    }

}
