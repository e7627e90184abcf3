/*
 * Runs on a SwingWorker background thread and submits one REFRESH reindex request per item path to
 * a MediaProvider, using a shared priority, context and field set. No up-to-date test is made, so
 * every item is submitted, and an empty iterable submits nothing. done logs any failure from the
 * background step together with the item list.
 */
package de.lanteno.mediatool.browse;

import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

import de.lanteno.path.FilePath;
import de.lanteno.media.components.mediamanager.MediaProvider;
import de.lanteno.media.components.mediamanager.MetadataField;
import de.lanteno.media.components.mediamanager.UpdateMode;

class ItemsUpdateTask extends SwingWorker<Void, Void> {

    final Iterable<FilePath> items;
    final MediaProvider volume;
    final int priority;
    final Object context;
    final MetadataField[] fields;
    final BrowsePanel panel;

    ItemsUpdateTask(BrowsePanel panel, Iterable<FilePath> items, MediaProvider volume, int priority, Object context, MetadataField[] fields) {
        this.items = items;
        this.volume = volume;
        this.priority = priority;
        this.context = context;
        this.fields = fields;
        this.panel = panel;
    }

    protected Void index() {

        BrowsePanel.LOG.debug("updating index for items {} of {}", items, panel.browseModel.getCurrent().getDisplayName());
        // Items are submitted one at a time in iteration order; an exception partway through
        // leaves the earlier items already submitted.
        for (FilePath itemName : items) {
            volume.submitTaskWithPriority(itemName, UpdateMode.REFRESH, priority, context, fields);
        }
        return null;
    }

    @Override
    protected void done() {
        try {
            get();
        } catch (InterruptedException ex) {
            BrowsePanel.LOG.error("Unexpectedly interrupted", ex);
        } catch (ExecutionException ex) {
            BrowsePanel.LOG.error("Error indexing items {}", items, ex.getCause());
        }
    }

    @Override
    protected Void doInBackground() {
        return index();
    }
}
