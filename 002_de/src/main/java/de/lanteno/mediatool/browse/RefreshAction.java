/*
 * Clears cached thumbnails for each item of the selection captured when the menu was built, then
 * drops each item's image.
 */
package de.lanteno.mediatool.browse;

import de.lanteno.swing.EventWindows;
import de.lanteno.mediatool.ErrorDialogs;
import de.lanteno.swing2.Selection;
import de.lanteno.swing.SwingEvents;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class RefreshAction extends AbstractAction {

    final Selection selection;
    final BrowseManager manager;

    RefreshAction(final BrowseManager manager, final String name, final Selection selection) {
        super(name);
        this.manager = manager;
        this.selection = selection;
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        // The raw selection is cast, so every element is expected to be a ViewItem.
        for (ViewItem item : (Selection<ViewItem>) selection) {
            // Each item gets its own try, so a failure shows an error dialog and the loop goes on
            // with the next item.
            try {
                manager.cacheManager.clearThumbnails(item.getMediaSource());
                manager.log.info("cleared cache for " + item);
            } catch (Exception e1) {
                ErrorDialogs.showError(manager.actionFactory, EventWindows.windowFor(event), e1);
            }
            // Runs even when clearing the cache failed for this item.
            item.setImage(null, true);
        }
    }
}
