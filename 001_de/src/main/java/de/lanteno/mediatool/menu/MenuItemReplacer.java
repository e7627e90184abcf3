package de.lanteno.mediatool.menu;

import de.lanteno.swing2.EdtEventHandler;
import de.lanteno.media.components.index.RecentsEvent;

import javax.swing.JMenu;

/**
 * Replaces the menu entry at position 2 with a freshly created recents menu whenever a recents event arrives.
 */
class MenuItemReplacer extends EdtEventHandler<RecentsEvent> {
	final JMenu menu;
	final FileSubmenu provider;

	MenuItemReplacer(FileSubmenu provider, JMenu menu) {
		this.provider = provider;
		this.menu = menu;
	}

	@Override
	public void handleEventOnEdt(RecentsEvent e) {
		// The menu must already hold an item at index 2. Removing and inserting at the same index
		// keeps the other entries in place.
		menu.remove(2);
		menu.insert(provider.createAddRecentMenu(),2);
	}

}
