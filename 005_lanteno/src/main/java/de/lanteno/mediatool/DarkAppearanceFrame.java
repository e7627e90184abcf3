/*
 * Main application frame whose root pane carries appearance client properties asking for a dark,
 * opaque title bar that shows the title.
 */
package de.lanteno.mediatool;

import javax.swing.JFrame;
import javax.swing.JRootPane;

class DarkAppearanceFrame extends JFrame {

    final MediaTool mainTool;

    DarkAppearanceFrame(MediaTool mainTool, String title) {
        super(title);
        this.mainTool = mainTool;
    }

    @Override
    protected JRootPane createRootPane() {
        // JFrame's own constructor calls createRootPane, so this runs inside super(title) while
        // mainTool is still unset; only the new root pane may be touched here.
        JRootPane rootPane = super.createRootPane();
        rootPane.putClientProperty("jetbrains.awt.windowDarkAppearance", true);
        rootPane.putClientProperty("apple.awt.transparentTitleBar", false);
        rootPane.putClientProperty("apple.awt.fullWindowContent", false);
        rootPane.putClientProperty("apple.awt.windowTitleVisible", true);
        return rootPane;
    }
}
