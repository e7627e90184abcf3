/*
 * Rebuilds the File menu's send-to submenu on each opening from the send-to actions that
 * MenuActions creates from the settings, the application and an analysis of the browser's current
 * selection.
 */
package de.lanteno.mediatool.indexing;

import de.lanteno.mediatool.SelectionAnalysis;
import de.lanteno.mediatool.actions.MenuActions;
import de.lanteno.content.RegularFile;
import de.lanteno.swing2.Selection;

import javax.swing.Action;
import javax.swing.JMenu;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

final class SendToMenuListener implements MenuListener {

    final JMenu menu;
    final FileMenu owner;

    SendToMenuListener(FileMenu owner, JMenu menu) {
        this.owner = owner;
        this.menu = menu;
    }

    @Override
    public void menuSelected(MenuEvent e) {
        // Old entries are removed first so that each opening lists only its own actions.
        menu.removeAll();
        Selection items = owner.browserModel.selection();
        SelectionAnalysis<RegularFile> a = new SelectionAnalysis<RegularFile>(items);
        for (Action import1: MenuActions.createSendToMenu(owner.settings, owner.services, a)) {
            menu.add(owner.createItem(import1));
        }
    }

    public void menuDeselected(MenuEvent e) {}

    public void menuCanceled(MenuEvent e) {}
}
