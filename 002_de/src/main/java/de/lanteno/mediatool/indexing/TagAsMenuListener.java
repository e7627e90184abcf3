/*
 * Rebuilds the tag-as submenu on each opening. The Metadata menu's selection is read once and
 * analysed, then passed to MenuActions with the metadata store, both as that analysis and wrapped
 * as files through TagAsSelection.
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

final class TagAsMenuListener implements MenuListener {

    final JMenu menu;
    final MetadataMenu owner;

    TagAsMenuListener(MetadataMenu owner, JMenu menu) {
        this.owner = owner;
        this.menu = menu;
    }

    @Override
    public void menuSelected(MenuEvent e) {
        menu.removeAll();
        // A single read per opening keeps the analysis and the actions on the same set of items.
        Selection items = owner.selectionSource.selection();
        SelectionAnalysis<RegularFile> a = new SelectionAnalysis<RegularFile>(items);
        for (Action createTagMenu: MenuActions.createTagAsMenu(owner.tagEditor, new TagAsSelection(this, items), owner.services, a)) {
            menu.add(owner.createItem(createTagMenu));
        }
    }

    public void menuDeselected(MenuEvent e) {}

    public void menuCanceled(MenuEvent e) {}
}
