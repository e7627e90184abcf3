/*
 * Rebuilds the open-with submenu on each opening from the browser selection wrapped as files. A
 * file is passed to MenuActions only when exactly one is selected; with none or several, null is
 * passed and MenuActions decides what to offer.
 */
package de.lanteno.mediatool.indexing;

import de.lanteno.mediatool.actions.MenuActions;
import de.lanteno.mediatool.browse.ItemWrappers;
import de.lanteno.content.RegularFile;
import de.lanteno.swing2.Selection;

import javax.swing.Action;
import javax.swing.JMenu;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

final class OpenWithMenuListener implements MenuListener {

    final JMenu menu;
    final FileMenu owner;

    OpenWithMenuListener(FileMenu owner, JMenu menu) {
        this.owner = owner;
        this.menu = menu;
    }

    @Override
    public void menuSelected(MenuEvent e) {
        menu.removeAll();
        Selection<RegularFile> mediaFiles = ItemWrappers.wrapSelection(owner.browserModel).selection();
        RegularFile singleSelection = null;
        // Example: two selected files give size 2, so singleSelection stays null.
        if (mediaFiles.size() == 1) {
            singleSelection = mediaFiles.first();
        }
        for (Action export: MenuActions.createOpenWithMenu(singleSelection)) {
            menu.add(owner.createItem(export));
        }
    }

    public void menuDeselected(MenuEvent e) {}
    public void menuCanceled(MenuEvent e) {}
}
