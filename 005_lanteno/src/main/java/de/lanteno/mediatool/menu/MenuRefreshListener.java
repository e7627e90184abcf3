/*
 * On each RecentEvent, replaces the item at index 2 of the given menu with a freshly built
 * recent-items menu from the owning FileSubmenu.
 */
package de.lanteno.mediatool.menu;

import de.lanteno.app.desktop.AbstractEventListener;
import de.lanteno.media.components.mediamanager.RecentEvent;

import javax.swing.JMenu;

class MenuRefreshListener extends AbstractEventListener<RecentEvent> {

    final JMenu menu;
    final FileSubmenu owner;

    MenuRefreshListener(FileSubmenu FileSubmenu, JMenu menu) {
        this.menu = menu;
        owner = FileSubmenu;
    }

    @Override
    public void onEvent(RecentEvent event) {
        this.menu.remove(2);
        this.menu.insert(owner.createAddRecentMenu(), 2);
    }
}
