/*
 * Reloads the panel's descriptive metadata when a volume provider reports that the panel's own
 * file changed, and ignores all other event types. A match needs both the same provider as the
 * item's FileSystemProvider adapter and a path equal to the item's path.
 */
package de.lanteno.mediatool.browse;

import de.lanteno.media.components.metadata.MediaItem;
import de.lanteno.media.components.index.FileSystemProvider;
import de.lanteno.media.components.index.VolumeProviderResourceEvent;
import de.lanteno.content.FsPath;
import de.lanteno.swing2.AbstractEventHandler;

import de.lanteno.content.FsException;

class ItemsModifiedListener extends AbstractEventHandler<VolumeProviderResourceEvent> {

    final MetaDataPanel view;

    ItemsModifiedListener(MetaDataPanel view) {
        this.view = view;
    }

    @Override
    public void handle(VolumeProviderResourceEvent event) {
        switch (event.getType()) {
        case ITEMS_MODIFIED:
            try {
                if (event.getProvider().equals(
                    this.view.mediaItem.adaptTo(FileSystemProvider.class))) {
                    // Each matching path triggers its own reload, so a path listed twice reloads
                    // twice.
                    for (FsPath p : event.getPaths()) {
                        if (p.equals(this.view.mediaItem.getPath())) {
                            view.logger.debug(
                                "resource updated for {}",
                                this.view.mediaItem);
                            // skip reloading while our own change is being saved
                            if (!view.modified) {
                                try {
                                    this.view.metaData = this.view.mediaItem
                                        .adaptTo(MediaItem.class);
                                    this.view.updateDescriptiveUI();
                                } catch (FsException e) {
                                    view.logger.error(
                                        "Error updating descriptive metadata: "
                                            + e.getMessage(),
                                        e);
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // An FsException during the reload is only logged, but any other failure,
                // including one from adaptTo or the comparisons, escapes wrapped in a
                // RuntimeException.
                throw new RuntimeException(e);
            }
            break;
        default:
            return;
        }
    }
}
