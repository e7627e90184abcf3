/*
 * Asks the shared NSApplication to run its showHelp: selector on the main thread, without waiting
 * for it to finish.
 */
package de.lanteno.mediatool.indexing;

import de.lanteno.apple.frameworks.appkit.NSApplication;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

 class OpenHelpAction extends AbstractAction {
    
    
    public void actionPerformed(ActionEvent e) {
        NSApplication.sharedApplication().performSelectorOnMainThread_WithObject_waitUntilDone("showHelp:", NSApplication.sharedApplication(), false);
    }
}
