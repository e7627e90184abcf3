/*
 * Resolves the browser's rootFolder path to a Folder off the event dispatch thread, then selects
 * it, falling back to the volume root when the path is null, names a file, or the lookup fails.
 * Selecting a folder fires ResourceBrowser's selectedFolder listener, which rebuilds the path and
 * starts the listing, which is how the browser first gets its entries after start().
 */
package de.lanteno.mediatool.folders;

import de.lanteno.content.Folder;
import de.lanteno.content.FsNode;
import de.lanteno.media.components.frameiovolume.FrameIoVolume;

import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

class FolderLookupTask extends SwingWorker {

    final ResourceBrowser folderOwner;

    FolderLookupTask(final ResourceBrowser folderOwner) {
        this.folderOwner = folderOwner;
    }

    protected Folder loadFolder() {
        folderOwner.listingState.setValue(ListingState.LOADING);

        if (folderOwner.rootFolder != null) {
            final FsNode entry;
            // A FrameIoVolume resolves the path with its own findEntry; any other volume resolves
            // it from its root entry.
            if (folderOwner.volume instanceof FrameIoVolume) {
                entry = ((FrameIoVolume) folderOwner.volume).findEntry(folderOwner.rootFolder);
            } else {
                entry = folderOwner.volume.getRoot().resolveEntry(folderOwner.rootFolder);
            }

            if (entry.isDirectory()) {
                return (Folder) entry;
            }
        }
        return null;
    }

    @Override
    protected void done() {
        folderOwner.listingState.setValue(ListingState.READY);

        Folder rootFolder = null;
        try {
            rootFolder = (Folder) get();
        } catch (InterruptedException | ExecutionException e) {
            ResourceBrowser.logger.warn("Failed to check existence of folder {}", folderOwner.rootFolder, e);
        }
        folderOwner.selectedFolder.setValue(rootFolder != null ? rootFolder : folderOwner.volume.getRoot());
    }

    @Override
    protected Object doInBackground() {
        return loadFolder();
    }
}
