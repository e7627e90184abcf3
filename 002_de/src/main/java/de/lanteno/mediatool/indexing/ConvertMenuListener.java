/*
 * Rebuilds the Convert menu from the current selection whenever the menu is opened; closing or
 * cancelling the menu does nothing.
 */
package de.lanteno.mediatool.indexing;

import de.lanteno.mediatool.SelectionAnalysis;
import de.lanteno.mediatool.actions.ActionMenus;
import de.lanteno.mediatool.transcoding.TranscodingMenuBuilder;
import de.lanteno.swing2.ActionList;
import de.lanteno.swing2.Selection;

import javax.swing.JMenu;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

class ConvertMenuListener implements MenuListener {
    final JMenu menu;
    final ConvertMenuBuilder owner;

    ConvertMenuListener(ConvertMenuBuilder owner, JMenu menu) {
        this.owner = owner;
        this.menu = menu;
    }

    @Override
    public void menuSelected(MenuEvent menuEvent) {
        // The selection is captured once here and shared by the selection provider and the
        // media-type analysis, so both see the same items.
        Selection selection = owner.selectionSource.selection();
        SelectionAnalysis filter = new SelectionAnalysis(selection);
        ActionList actionList = TranscodingMenuBuilder.buildMenu(
            owner.context,
            owner.player, null, new SelectionProvider(this, selection),
            new MediaTypePredicate(this, filter),
            null,
            null);
        // Clearing first keeps entries from piling up across repeated openings of the menu.
        menu.removeAll();
        ActionMenus.populateMenu(actionList, menu);
    }

    @Override
    public void menuDeselected(MenuEvent menuEvent) {
    }

    @Override
    public void menuCanceled(MenuEvent menuEvent) {
    }
}
