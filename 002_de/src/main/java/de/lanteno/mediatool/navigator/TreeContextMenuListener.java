/*
 * Shows the context menu for the tree node nearest a popup-trigger click. The node's user object
 * picks the menu: the workspace section gets the background menu, a volume gets the media menu, a
 * folder gets the folder menu, and anything else gets no menu.
 */
package de.lanteno.mediatool.navigator;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JPopupMenu;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

class TreeContextMenuListener extends MouseAdapter {
    final JTree tree;
    final Navigator navigator;

    TreeContextMenuListener(Navigator navigator, JTree tree) {
        this.navigator = navigator;
        this.tree = tree;
    }

    /**
     * Popup triggers arrive on press on some platforms and on release on others, so both events
     * run the same check.
     */
    @Override
    public void mouseReleased(MouseEvent e) {
        mousePressed(e);
    }

    @Override
    public void mousePressed(MouseEvent e) {
        // Only presses or releases that are popup triggers are handled here.
        if (!e.isPopupTrigger()) {
            return;
        }

        // getClosestPathForLocation returns the nearest row even for a click below or beside the
        // rows, so empty space still targets the closest node; it is null only when the tree shows
        // no rows.
        TreePath path = tree.getClosestPathForLocation(e.getX(), e.getY());

        if (path == null) {
            return;
        }

        // Assumes every node in the tree's model is a DefaultMutableTreeNode.
        Object object = ((DefaultMutableTreeNode) path.getLastPathComponent()).getUserObject();

        if (object == null) {
            return;
        }

        navigator.logger.debug("Context menu requested for object {} ({})", object, object.getClass());

        JPopupMenu menu = null;
        navigator.logger.debug("Click: {}", object);

        // Compared by identity with the section constant; the order of these tests decides which
        // menu wins if an object matched more than one.
        if (object == NavigatorSection.WORKSPACE) {
            menu = navigator.createBackgroundMenu();
        }
        else if (object instanceof ViewVolume) {
            menu = navigator.buildMediaMenu(tree, (ViewVolume) object);
        }
        else if (object instanceof ViewFolder) {
            menu = navigator.buildFolderMenu(tree, (ViewFolder) object);
        }

        if (menu != null) {
            menu.show(e.getComponent(), e.getX(), e.getY());
        }
    }
}
