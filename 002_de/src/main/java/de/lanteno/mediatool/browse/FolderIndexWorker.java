/*
 * Runs folder indexing off the event thread as a SwingWorker. doInBackground passes the folder
 * key, mode, recursion flag, flags, context and metadata categories captured at construction to
 * the provider's indexFolder. done then runs on the event thread and calls get only to log a
 * failure, since the result is always null.
 */
package de.lanteno.mediatool.browse;

import de.lanteno.core.MediaKey;
import de.lanteno.media.components.index.FileSystemProvider;
import de.lanteno.media.components.index.IndexingMode;
import de.lanteno.media.components.index.MetadataType;

import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

class FolderIndexWorker extends SwingWorker<Void, Void> {
  
  final FileSystemProvider folder;
  final MediaKey item;
  final boolean recursive;
  final IndexingMode updateType;
  final int flags;
  final Object context;
  final MetadataType[] categories;
  final BrowsePanel browser;

  FolderIndexWorker(BrowsePanel browser, FileSystemProvider folder, MediaKey item, boolean recursive, IndexingMode updateType, int flags, Object context, MetadataType[] categories) {
    this.browser = browser;
    this.folder = folder;
    this.item = item;
    this.recursive = recursive;
    this.updateType = updateType;
    this.flags = flags;
    this.context = context;
    this.categories = categories;
  }

  /**
   * Called from doInBackground, so this runs on the worker thread.
   */
  protected Void updateIndex() {
    BrowsePanel.LOG.debug("updating index for {}:{}, recursive = {}", folder.getName(), item, recursive);
    folder.indexFolder(item, updateType, recursive, true, flags, context, categories);
    return null;
  }

  @Override
  protected void done() {
    try {
      get();
    } catch (InterruptedException ignore) {
      BrowsePanel.LOG.error("Unexpectedly interrupted", ignore);
    } catch (ExecutionException e) {
      BrowsePanel.LOG.error("Error indexing folder " + item, e.getCause());
    }
  }

  @Override
  protected Void doInBackground() {
    return updateIndex();
  }
}
