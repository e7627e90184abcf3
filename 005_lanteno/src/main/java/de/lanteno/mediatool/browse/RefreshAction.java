/*
 * Clears cached technical metadata and thumbnails of each item in the owner's selection, logging
 * each cleared item.
 */
package de.lanteno.mediatool.browse;

import de.lanteno.log.LogFormat;
import de.lanteno.media.components.cache.CacheCategory;
import de.lanteno.mediatool.ErrorDialogs;
import de.lanteno.swing.EventWindows;
import de.lanteno.ui.action.BaseAction;

import java.awt.event.ActionEvent;

class RefreshAction  extends BaseAction {

    final ItemContextMenu owner;

    RefreshAction(ItemContextMenu owner, String actionName) {
        super(actionName);
        this.owner = owner;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        for (BrowseItem entry : owner.selection) {
            // Failures are handled per item: an error dialog is shown and the loop goes on with
            // the next item, so one bad item does not stop the rest.
            try {
                // Descriptive metadata is not among the cleared categories.
                owner.metadataCache.clearItemCategories(entry.getItem(),
                        new CacheCategory[]{CacheCategory.TECHNICAL_METADATA, CacheCategory.THUMBNAILS});
                ItemContextMenu.log.info("cleared cache for {}",
                        LogFormat.describe((Object) entry.getItem()));
            }
            catch (Exception e1) {
                ErrorDialogs.showError(owner.actionBuilder,
                        EventWindows.getWindow(e), e1);
            }
        }
    }
}
