/*
 * Rebuilds a breadcrumb segment's popup each time it is about to show, by clearing the menu and
 * passing the segment's path and the menu to the owning panel's popupBuilder.
 */
package de.lanteno.swing;

import java.nio.file.Path;

import javax.swing.JPopupMenu;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

class BreadcrumbPopupListener implements PopupMenuListener {
    final JPopupMenu menu;
    final Path path;
    final BreadcrumbPanel owner;

    BreadcrumbPopupListener(BreadcrumbPanel owner, JPopupMenu popupMenu, Path path) {
        this.owner = owner;
        this.menu = popupMenu;
        this.path = path;
    }

    @Override
    public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
        // Clearing first stops items from an earlier opening from piling up.
        menu.removeAll();
        owner.popupBuilder.accept(path, menu);
    }

    @Override
    public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {

    }

    @Override
    public void popupMenuCanceled(PopupMenuEvent e) {

    }
}
