/*
 * Runs one indexing request for a volume location on a SwingWorker background thread.
 * doInBackground asks the location's provider to index its path with the given priority and item
 * limit, reporting to the tree model and requesting file data only. done then reports any failure
 * to the NavigatorTreeModel logger.
 */
package de.lanteno.mediatool.navigator;

import de.lanteno.media.components.mm.ImportPriority;
import de.lanteno.media.components.index.MetadataType;
import de.lanteno.media.components.mm.VolumeLocation;

import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

class FolderIndexWorker extends SwingWorker {
  
  final VolumeLocation volumePath;
  final ImportPriority indexMode;
  final int maxItems;
  final NavigatorTreeModel model;
  
  FolderIndexWorker(NavigatorTreeModel model, 
                    VolumeLocation volumePath, 
                    ImportPriority indexMode, 
                    int maxItems) {
    super();
    this.model = model;
    this.volumePath = volumePath;
    this.indexMode = indexMode;
    this.maxItems = maxItems;
  }

  protected Void indexVolume() {
    // index the requested folder through its provider
    volumePath.getProvider().index(volumePath.getPath(), 
                    indexMode, 
                    false, 
                    false,
                    maxItems, 
                    model,
                    MetadataType.FILE_DATA);
           
    return null;
  }
  
  @Override
  protected void done() {
    // get() rethrows an exception from the indexing call as ExecutionException, and done runs on
    // the Swing event thread, so failures surface only in the log.
    try {
      get();
    } catch (InterruptedException e) {
      NavigatorTreeModel.log.warn("Interrupted", e);
    } catch (ExecutionException e) {
      NavigatorTreeModel.log.error("Error triggering indexing", e);
    }
  }

  @Override
  protected Object doInBackground() {
    return indexVolume();
  }
  
}
