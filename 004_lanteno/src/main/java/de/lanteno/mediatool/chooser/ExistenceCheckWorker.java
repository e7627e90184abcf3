/*
 * Works out which folder a FolderBrowserModel should show first, off the event thread. In the
 * background it resolves the model's path on its volume, through a cached lookup when the volume
 * supports one, and keeps the result only if it is a folder. On completion it sets the status back
 * to ready and makes the resolved folder current. It falls back to the volume root when there is
 * no path, no folder or a failure. Setting the current folder fires the model's listener, which
 * loads the entries.
 */
package de.lanteno.mediatool.chooser;

import de.lanteno.media.components.storage.cached.CachedVolume;
import de.lanteno.content.FsNode;

import de.lanteno.content.Folder;

import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

class ExistenceCheckWorker extends SwingWorker<Folder, Void> {

    final FolderBrowserModel model;

    ExistenceCheckWorker(FolderBrowserModel model) {
        this.model = model;
    }
    
    @Override
    protected Folder doInBackground() {
        return checkExistence();
    }

    protected Folder checkExistence() {
        // The loading status is set from the background thread, not the event thread.
        model.status.setValue(LoadState.LOADING);
        if (model.path != null) {
            
            FsNode entry;
            // A CachedVolume resolves the path through its own entry lookup, while any other
            // volume resolves it from its root.
            if(model.volume instanceof CachedVolume) {
                entry = ((CachedVolume)model.volume).lookupEntry(model.path);
            } else {
                entry = model.volume.getRoot().resolve(model.path);
            }
            
            // A path that names a regular file is treated like a missing one and yields null.
            if (entry.isFolder()) {
                return (Folder) entry;
            }
        }
        return null;
    }

    @Override
    protected void done() {
        model.status.setValue(LoadState.READY);
        Folder result = null;
        try {
            result = get();
        } catch (InterruptedException | ExecutionException ex) {
            FolderBrowserModel.LOG.warn("Failed to check existence of folder {}", model.path, ex);
        }
        // A null result, from a missing path, a non-folder entry or a failure, shows the volume
        // root instead.
        model.currentFolder.setValue(result != null ? result : model.volume.getRoot());
    }
}
