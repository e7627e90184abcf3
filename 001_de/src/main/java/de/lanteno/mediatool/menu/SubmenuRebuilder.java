/*
 * Keeps the open-with submenu of FileSubmenu in step with the selection by rebuilding its entries
 * each time the menu is selected.
 */
package de.lanteno.mediatool.menu;

import de.lanteno.mediatool.actions.ActionMenus;
import de.lanteno.mediatool.filter.ViewUtils;

import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

/**
 * Rebuilds the submenu contents from the current selection whenever the menu gets selected.
 */
class SubmenuRebuilder implements MenuListener {
	final FileSubmenu owner;

	SubmenuRebuilder(FileSubmenu owner) {
		this.owner = owner;
	}

	@Override
	public void menuSelected(MenuEvent event) {
		// Clearing first stops entries from an earlier selection from piling up next to the new
		// ones.
		owner.openWithMenu.removeAll();
		ActionMenus.addEntriesToMenu(ActionMenus.openWithActions(owner.fileServices, ViewUtils.selectionSupplier(owner.selectionModel).selection()), owner.openWithMenu);
	}

	@Override
	public void menuDeselected(MenuEvent event) {
	}

	@Override
	public void menuCanceled(MenuEvent event) {
	}
}
