/*
 * Refreshes the selected items. For each item it clears the technical-metadata and thumbnail cache
 * sections, logs this, and asks the item to refresh.
 */
package de.lanteno.mediatool.filter;

import de.lanteno.logging.LogFormatter;
import de.lanteno.media.components.cache.CacheSection;
import de.lanteno.mediatool.ErrorDialogs;
import de.lanteno.ui.action.BaseAction;
import de.lanteno.swing.ComponentUtils;
import de.lanteno.swing.EventWindows;

import java.awt.event.ActionEvent;

class RefreshAction extends BaseAction {

	final BrowserContextMenu owner;
	
	RefreshAction(BrowserContextMenu owner, String name) {
		super(name);
		this.owner = owner;
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		for (ViewItem item : owner.items) {
			// A cache failure shows an error but does not stop the loop, and the item is still
			// refreshed afterwards.
			try {
				owner.cache.clear(item.getFile(), new CacheSection[] {
						CacheSection.TECHNICAL_METADATA,
						CacheSection.THUMBNAILS});
				BrowserContextMenu.log.info("cleared cache for {}", LogFormatter.describe((Object) item.getFile()));
			} catch (Exception ex) {
				ErrorDialogs.showError(owner.actionFactory, EventWindows.windowOf(e), ex);
			}
			item.refresh(null, true, null);
		}
	}

}
