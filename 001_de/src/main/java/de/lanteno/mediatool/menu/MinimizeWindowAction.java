/*
 * DynamicAction that minimizes the key window by sending it "miniaturize:" on the main thread,
 * without waiting. Its enabled state and its name are computed on request instead of being fixed
 * at construction.
 */
package de.lanteno.mediatool.menu;

import de.lanteno.apple.frameworks.appkit.NSApplication;
import de.lanteno.apple.frameworks.appkit.NSWindow;
import de.lanteno.mediatool.Resources;
import de.lanteno.swing.DynamicAction;

import java.awt.event.ActionEvent;

class MinimizeWindowAction extends DynamicAction {
    final WindowMenu menu;

    MinimizeWindowAction(WindowMenu menu, String name) {
        super(name);
        this.menu = menu;
    }
    
    @Override
    public void actionPerformed(ActionEvent e) {
        NSWindow fw = NSApplication.sharedApplication().keyWindow();
        // With no key window there is nothing to minimize, so the action does nothing.
        if (fw != null) {
            fw.performSelectorOnMainThread_WithObject_waitUntilDone(
                    "miniaturize:",
                    NSApplication.sharedApplication(),
                    false); 
        }
    }
    
    @Override
    protected boolean computeEnabled() {
        NSWindow fw = NSApplication.sharedApplication().keyWindow();
        // The action is disabled when no window is key and also when the key window is already
        // minimized.
        return fw != null && !fw.isMiniaturized();
    }
    
    @Override
    protected String computeName() {
        return Resources.getText("Window.Actions.Minimize");
    }
}
