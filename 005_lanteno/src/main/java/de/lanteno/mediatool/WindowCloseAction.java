/*
 * Close action for the main window whose effect depends on the OS: Windows requests an exit, macOS
 * hides the frame, and other systems only log.
 */
package de.lanteno.mediatool;

import de.lanteno.process.Platform;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class WindowCloseAction extends AbstractAction {
    final MediaTool tool;

    WindowCloseAction(MediaTool tool) {
        this.tool = tool;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        MediaTool.LOG.debug("closing {}", tool.mainFrame);
        if (Platform.isWindows()) {
            tool.requestExit();
        } else if (Platform.isMac()) {
            // The app keeps running; the About and Preferences handlers show the frame again.
            tool.mainFrame.setVisible(false);
        }
    }
}
