/*
 * Rebuilds the import submenu each time it opens, using the import actions that MenuActions
 * creates from the settings and application. Unlike export, it does not read the selection.
 */
package de.lanteno.mediatool.indexing;

import de.lanteno.mediatool.actions.MenuActions;

import javax.swing.Action;
import javax.swing.JMenu;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

final class ImportMenuListener implements MenuListener {

    final JMenu menu;
    final FileMenu owner;

    ImportMenuListener(FileMenu owner, JMenu menu) {
        this.owner = owner;
        this.menu = menu;
    }

    @Override
    public void menuSelected(MenuEvent e) {
        // Emptied first so that each opening shows only freshly built entries.
        menu.removeAll();
        for (Action export: MenuActions.createImportMenu(owner.settings, owner.services)) {
            menu.add(owner.createItem(export));
        }
    }

    public void menuDeselected(MenuEvent e) {}
    public void menuCanceled(MenuEvent e) {}
}
