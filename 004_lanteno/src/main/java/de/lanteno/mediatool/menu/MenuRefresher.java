package de.lanteno.mediatool.menu;

import de.lanteno.framework.context.MessageListener;
import de.lanteno.media.components.mm.LibraryChangedEvent;

import javax.swing.JMenu;

class MenuRefresher extends MessageListener<LibraryChangedEvent> {
    final JMenu menu;
    final FileSubmenu owner;

    MenuRefresher(FileSubmenu owner, JMenu menu) {
        this.owner = owner;
        this.menu = menu;
    }

    // the recent files submenu sits at index 2 and is rebuilt on every change
    @Override
    public void onMessage(LibraryChangedEvent msg) {
        // Removing before inserting keeps the other items at their indices. The menu must already
        // hold an item at index 2.
        menu.remove(2);
        menu.insert(owner.recentFilesMenu(), 2);
    }
}
