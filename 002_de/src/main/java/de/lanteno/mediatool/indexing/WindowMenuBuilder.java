/*
 * Builds the Window menu with Minimize, Minimize All, Zoom, a separator and Bring All to Front,
 * each item's text taken from localized resources. The actions send AppKit selectors either to the
 * key window or to the shared application.
 */
package de.lanteno.mediatool.indexing;

import de.lanteno.mediatool.Resources;

import java.awt.event.KeyEvent;

import javax.swing.JMenu;
import javax.swing.JMenuItem;

/**
 * Used on MacOS to create a "fake" window menu.
 */
public class WindowMenuBuilder extends MenuBuilder {

    @Override
    public JMenu buildMenu() {
        JMenu menu = createMenu(Resources.getString("Menus.Window"));
        menu.add(createMinimizeItem());
        menu.add(createMinimizeAllItem());
        menu.add(createZoomItem());
        // The separator sets Bring All to Front apart from the commands that act on single
        // windows.
        menu.addSeparator();
        menu.add(createBringAllItem());
        return menu;
    }

    private JMenuItem createFullScreenItem() {
        return createNamedItem(Resources.getString("Window.Actions.EnterFullScreen"), new FullScreenAction(this));
    }

    private JMenuItem createBringAllItem() {
        return createNamedItem(Resources.getString("Window.Actions.BringAllToFront"), new BringAllToFrontAction(this));
    }

    private JMenuItem createMinimizeAllItem() {
        return createNamedItem(Resources.getString("Window.Actions.MinimizeAll"), new MinimizeAllAction(this));
    }

    private JMenuItem createMinimizeItem() {
        // Only Minimize has a shortcut: the menu shortcut key plus M, since createKeyStroke always
        // adds the platform mask.
        return createShortcutItem(Resources.getString("Window.Actions.Minimize"), KeyEvent.VK_M, new MinimizeAction(this));
    }

    private JMenuItem createZoomItem() {
        return createNamedItem(Resources.getString("Window.Actions.Zoom"), new ZoomAction(this));
    }
}
