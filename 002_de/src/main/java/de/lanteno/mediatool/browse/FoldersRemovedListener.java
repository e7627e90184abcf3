package de.lanteno.mediatool.browse;

import de.lanteno.media.components.index.FolderChangeEvent;
import de.lanteno.media.components.index.FolderChangeType;
import de.lanteno.content.FsPath;
import de.lanteno.swing2.AbstractEventHandler;

class FoldersRemovedListener
        extends AbstractEventHandler<FolderChangeEvent> {

    final BrowseManager manager;

    FoldersRemovedListener(final BrowseManager manager) {
        this.manager = manager;
    }

    @Override
    public void handle(FolderChangeEvent event) {
        if (event.getType().equals(FolderChangeType.FOLDERS_REMOVED)) {
            // Only the first removed folder is checked. When it is the root, the provider counts
            // as unavailable. An empty set makes next() throw NoSuchElementException.
            if (FsPath.ROOT.equals(event.getRemovedFolders().iterator().next())) {
                manager.onProviderUnavailable(event.getProvider());
            }
        }
    }
}
