/*
 * Fills the File menu's export submenu each time it opens. It empties the submenu, analyses the
 * browser's current selection, and adds the export actions that MenuActions builds from the
 * settings, preset manager, application and that analysis.
 */
package de.lanteno.mediatool.indexing;

import de.lanteno.mediatool.SelectionAnalysis;
import de.lanteno.mediatool.actions.MenuActions;
import de.lanteno.content.RegularFile;
import de.lanteno.swing2.Selection;

import java.util.List;

import javax.swing.Action;
import javax.swing.JMenu;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

final class ExportMenuListener implements MenuListener {

    final JMenu menu;
    final FileMenu owner;

    ExportMenuListener(FileMenu owner, JMenu menu) {
        this.owner = owner;
        this.menu = menu;
    }

    @Override
    public void menuSelected(MenuEvent e) {
        // Cleared first so that entries from the previous opening don't pile up.
        menu.removeAll();
        final Selection mediaFiles = owner.browserModel.selection();
        SelectionAnalysis<RegularFile> a = new SelectionAnalysis<RegularFile>(mediaFiles);
        List<Action> export = MenuActions.createExportMenu(owner.settings, owner.navigator, owner.services, a);
        MenuActions.populateMenu(export, menu);
    }

    public void menuDeselected(MenuEvent e) {}
    public void menuCanceled(MenuEvent e) {}
}
