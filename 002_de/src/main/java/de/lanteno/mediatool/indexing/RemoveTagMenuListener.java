/*
 * Rebuilds the remove-tag submenu on each opening. It empties the submenu, reads the Metadata
 * menu's current selection, and adds the remove-tag actions that MenuActions builds from an
 * analysis of that selection and from the same selection wrapped as files through
 * RemoveTagSelection.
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

final class RemoveTagMenuListener implements MenuListener {

    final JMenu menu;
    final MetadataMenu owner1;

    RemoveTagMenuListener(MetadataMenu owner1, JMenu removeTagMenu) {
        this.owner1 = owner1;
        this.menu = removeTagMenu;
    }

    @Override
    public void menuSelected(MenuEvent e) {
        menu.removeAll();
        // Read once per opening so that the analysis and the actions refer to the same items.
        Selection selectedItems = owner1.selectionSource.selection();
        SelectionAnalysis<RegularFile> a = new SelectionAnalysis<RegularFile>(selectedItems);
        for (Action removeTag: MenuActions.createRemoveTagMenu(new RemoveTagSelection(this, selectedItems), owner1.services, a)) {
            menu.add(owner1.createItem(removeTag));
        }
    }

    public void menuDeselected(MenuEvent e) {}

    public void menuCanceled(MenuEvent e) {}
}
