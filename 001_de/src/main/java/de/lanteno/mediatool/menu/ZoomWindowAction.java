/*
 * DynamicAction that sends "zoom:" to the key window on the main thread without waiting. It is
 * named from the Window.Actions.Zoom text.
 */
package de.lanteno.mediatool.menu;

import de.lanteno.apple.frameworks.appkit.NSApplication;
import de.lanteno.apple.frameworks.appkit.NSWindow;
import de.lanteno.mediatool.Resources;
import de.lanteno.swing.DynamicAction;

import java.awt.event.ActionEvent;

class ZoomWindowAction extends DynamicAction {
    final WindowMenu menu;

    ZoomWindowAction(WindowMenu menu, String name) {
        super(name);
        this.menu = menu;
    }
    
    @Override
    public void actionPerformed(ActionEvent e) {
        NSWindow fw = NSApplication.sharedApplication().keyWindow();
        // With no key window the action does nothing.
        if (fw != null) {
            fw.performSelectorOnMainThread_WithObject_waitUntilDone(
                    "zoom:",
                    NSApplication.sharedApplication(),
                    false); 
        }
    }
    
    @Override
    protected boolean computeEnabled() {
        NSWindow fw = NSApplication.sharedApplication().keyWindow();
        // Enabled whenever some window is key; unlike minimize, it stays enabled when the key
        // window is already minimized.
        return fw != null;
    }
    
    @Override
    protected String computeName() {
        return Resources.getText("Window.Actions.Zoom");
    }
}
