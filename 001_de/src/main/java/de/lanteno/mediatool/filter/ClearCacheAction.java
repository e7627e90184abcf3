/*
 * For each item in the given sequence, clears its cached technical metadata and thumbnails, then
 * resets the item's image. Each failure is reported in an error dialog.
 */
package de.lanteno.mediatool.filter;

import de.lanteno.swing2.Sequence;
import de.lanteno.logging.LogFormatter;
import de.lanteno.media.components.metadata.ExtractionKind;
import de.lanteno.mediatool.ErrorDialogs;
import de.lanteno.swing.EventWindows;
import de.lanteno.ui.action.BaseAction;

import java.awt.event.ActionEvent;

class ClearCacheAction extends BaseAction {

    private final Sequence<ViewItem> items;
    private final BrowserPanelManager controller;

    ClearCacheAction(BrowserPanelManager browserPageController, String name, Sequence<ViewItem> items) {
        super(name);
        this.controller = browserPageController;
        this.items = items;
    }

    @Override
    public void actionPerformed(final ActionEvent e) {
        // A failure on one item shows its dialog and the loop carries on with the remaining items.
        for (ViewItem item : items) {
            try {
                controller.containerFinder.clearCache(item.getDetails(), ExtractionKind.TECHNICAL_METADATA,
                                                      ExtractionKind.THUMBNAILS);
                controller.logger.info("cleared cache for {}", LogFormatter.describe((Object) item.getDetails()));
            }
            catch (Exception ex) {
                ErrorDialogs.showError(controller.application, EventWindows.windowFor(e), ex);
            }
            // Runs whether or not clearing succeeded, so each item's image is dropped either way.
            item.setImage(null, true, null);
        }
    }
}
