package de.lanteno.mediatool.filter;

import java.util.List;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

import de.lanteno.content.Folder;
import de.lanteno.media.components.index.IndexingMode;
import de.lanteno.media.components.metadata.ExtractionKind;

/**
 * Drops the cached technical metadata and thumbnails of the given items and the container info of
 * their folder in the background, then re-indexes the panel's folder and reloads the visible
 * thumbnails.
 */
class ItemsRefreshWorker extends SwingWorker<Void, Void> {

    final BrowsePanel panel;
    final List<ViewItem> items;
    final Folder folder;

    ItemsRefreshWorker(BrowsePanel panel, List<ViewItem> items, Folder folder) {
        this.panel = panel;
        this.items = items;
        this.folder = folder;
    }

    @Override
    protected Void doInBackground() {
        for (ViewItem item : items) {
            BrowsePanel.LOG.debug("clearing cache for {}", item);
            panel.transferSettings.clearCache(item.getDetails(), ExtractionKind.TECHNICAL_METADATA, ExtractionKind.THUMBNAILS);
        }
        panel.transferSettings.clearCache(folder, ExtractionKind.FOLDER_MEDIA_CONTAINER_INFO);
        return null;
    }

    @Override
    protected void done() {
        try {
            get();
        } catch (InterruptedException e) {
            BrowsePanel.LOG.error("Unexpectedly interrupted", e);
        } catch (ExecutionException e) {
            BrowsePanel.LOG.error("Error clearing cache for items {}", items, e.getCause());
        }
        panel.updateIndex(IndexingMode.REFRESH);
        panel.itemLoader.loadVisibleItems(panel, true);
    }
}
