/*
 * Refreshes the index entry of each given media key on a SwingWorker thread, one after another,
 * through the provider's indexItem with IndexingMode.REFRESH. done runs on the event thread and
 * only logs a failure; no result is produced.
 */
package de.lanteno.mediatool.browse;

import de.lanteno.core.MediaKey;
import de.lanteno.media.components.index.FileSystemProvider;
import de.lanteno.media.components.index.IndexingMode;
import de.lanteno.media.components.index.MetadataType;

import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

class ItemsIndexWorker extends SwingWorker<Void, Void> {

  final Iterable<MediaKey> items;
  final FileSystemProvider indexer;
  final int flags;
  final Object context;
  final MetadataType[] categories;
  final BrowsePanel browser;

  ItemsIndexWorker(BrowsePanel browser, Iterable<MediaKey> items, FileSystemProvider indexer, int flags, Object context, MetadataType[] categories) {
    this.browser = browser;
    this.items = items;
    this.indexer = indexer;
    this.flags = flags;
    this.context = context;
    this.categories = categories;
  }

  protected Void updateIndex() {
    BrowsePanel.LOG.debug("updating index for items {} of {}", items, browser.source.getSource().getName());
    // items is iterated here on the worker thread, so a lazy view is evaluated there. An exception
    // from any item stops the loop and leaves the later items unrefreshed.
    for (MediaKey mediaFilePath : items) {
      indexer.indexItem(mediaFilePath, IndexingMode.REFRESH, flags, context, categories);
    }
    return null;
  }

  @Override
  protected void done() {
    try {
      get();
    } catch (InterruptedException ignore) {
      BrowsePanel.LOG.error("Unexpectedly interrupted", ignore);
    } catch (ExecutionException e) {
      BrowsePanel.LOG.error("Error indexing items " + items, e.getCause());
    }
  }

  @Override
  protected Void doInBackground() {
    return updateIndex();
  }

}
