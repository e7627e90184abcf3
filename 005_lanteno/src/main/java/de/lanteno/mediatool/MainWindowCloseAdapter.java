/*
 * Routes the main window's closing event to MediaTool.requestExit, the same call WindowCloseAction
 * makes on Windows.
 */
package de.lanteno.mediatool;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class MainWindowCloseAdapter extends WindowAdapter {
    final MediaTool tool;

    MainWindowCloseAdapter(MediaTool tool) {
        this.tool = tool;
    }

    @Override
    public void windowClosing(WindowEvent e) {
        tool.requestExit();
    }
}
