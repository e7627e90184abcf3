/*
 * Event-bus handler that, on each RecentsEvent, swaps the File menu's recent submenu for a fresh
 * one built by FileMenu.
 */
package de.lanteno.mediatool.indexing;

import de.lanteno.media.components.index.RecentsEvent;
import de.lanteno.swing2.AbstractEventHandler;

import javax.swing.JMenu;

final class RecentItemRefresher extends AbstractEventHandler<RecentsEvent> {
    
    final JMenu menu;
    final FileMenu owner;

    RecentItemRefresher(FileMenu owner, JMenu menu) {
        this.owner = owner;
        this.menu = menu;
    }

    @Override
    public void handle(RecentsEvent event) {
        // the recent items submenu sits at index 2 of the file menu
        menu.remove(2);
        // Reinserting at the index just freed keeps the submenu in the same place in the menu.
        menu.insert(owner.buildRecentFilesMenu(), 2);
    }
}
