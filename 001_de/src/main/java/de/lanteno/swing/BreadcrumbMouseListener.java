package de.lanteno.swing;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

/**
 * Opens the popup menu of a breadcrumb entry below it on a left click too (a right click opens it
 * as any component popup).
 */
class BreadcrumbMouseListener extends MouseAdapter {

    final BreadcrumbPanel owner;

    BreadcrumbMouseListener(BreadcrumbPanel owner) {
        this.owner = owner;
    }

    @Override
    public void mousePressed(MouseEvent e) {
        if (!SwingUtilities.isLeftMouseButton(e) || owner.popupBuilder == null || !(e.getComponent() instanceof JComponent)) {
            return;
        }
        JComponent entry = (JComponent) e.getComponent();
        JPopupMenu menu = entry.getComponentPopupMenu();
        if (menu != null) {
            menu.show(entry, 0, entry.getHeight());
        }
    }
}
