/*
 * Rebuilds the owning FileMenu's open-with submenu each time the menu opens, using the selection
 * at that moment. Deselecting or cancelling the menu does nothing.
 */
package de.lanteno.mediatool.menu;

import de.lanteno.mediatool.actions.BrowserActions;
import de.lanteno.mediatool.item.ItemSelections;

import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

class SelectionMenuListener implements MenuListener {

    final FileMenu owner;

    SelectionMenuListener(FileMenu owner) {
        this.owner = owner;
    }

    @Override
    public void menuSelected(MenuEvent e) {
        // Clearing first is required; otherwise each opening would append another full set of
        // entries.
        owner.openWithMenu.removeAll();
        BrowserActions.populateMenu(
                BrowserActions.buildOpenWithMenu(
                        owner.services,
                        ItemSelections.from(owner.context).selection()),
                owner.openWithMenu);
    }

    @Override
    public void menuDeselected(MenuEvent e) {
        // noop
    }

    @Override
    public void menuCanceled(MenuEvent e) {
        // noop
    }
}
