/*
 * Rebuilds the owner's openWithMenu each time the watched menu is selected, using the actions
 * available for the current browse selection; deselect and cancel do nothing.
 */
package de.lanteno.mediatool.menu;

import de.lanteno.mediatool.actions.ActionBuilder;
import de.lanteno.mediatool.browse.BrowseSelection;

import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

class MenuSelectionListener implements MenuListener {

    final FileSubmenu owner;

    MenuSelectionListener(FileSubmenu FileSubmenu) {
        owner = FileSubmenu;
    }

    @Override
    public void menuSelected(MenuEvent e) {
        // Clearing first keeps items from piling up across selections.
        owner.openWithMenu.removeAll();
        ActionBuilder.populate(ActionBuilder.actionsFor(this.owner.serviceRegistry, BrowseSelection.of(this.owner.selection).selection()), this.owner.openWithMenu);
    }

    @Override
    public void menuDeselected(MenuEvent e) {
    }

    @Override
    public void menuCanceled(MenuEvent e) {
    }
}
