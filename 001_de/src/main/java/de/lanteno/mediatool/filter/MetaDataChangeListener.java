/*
 * Reacts on the event thread to resource events that touch the owner panel's metadata source, by
 * reloading its descriptive metadata and refreshing the descriptive UI. Only ITEMS_MODIFIED and
 * DESCRIPTIVE_METADATA_CHANGED events from the same VolumeProvider as the source count, and among
 * their paths only those equal to the source's own path.
 */
package de.lanteno.mediatool.filter;

import de.lanteno.content.ResourceException;
import de.lanteno.swing2.EdtEventHandler;
import de.lanteno.content.FsPath;
import de.lanteno.media.components.index.ResourceEvent;
import de.lanteno.media.components.index.VolumeProvider;
import de.lanteno.media.components.metadata.DescriptiveMetaData;

import java.io.IOException;

class MetaDataChangeListener extends EdtEventHandler<ResourceEvent> {

    final MetadataPanel owner;

    MetaDataChangeListener(MetadataPanel owner) {
        this.owner = owner;
    }

    @Override
    public void handleEventOnEdt(final ResourceEvent event) {
        switch (event.getType()) {
            case ITEMS_MODIFIED:
            case DESCRIPTIVE_METADATA_CHANGED:
                try {
                    // volumes must match
                    if (!event.getProvider().equals(owner.metadataSource.adaptTo(VolumeProvider.class))) {
                        // Leaves the switch, so events from another volume are ignored entirely.
                        break;
                    }
                    for (FsPath path : event.getPaths()) {
                        // updated resource is the one of this panel's metadata source
                        if (path.equals(owner.metadataSource.getPath())) {
                            MetadataPanel.log.debug("resource updated for {}", owner.metadataSource);
                            // The reload runs only while the owner's initialized flag is false.
                            if (!owner.initialized) {
                                try {
                                    owner.descriptiveMetadata = owner.metadataSource
                                            .adaptTo(
                                                    DescriptiveMetaData.class
                                            );
                                    owner.refreshDescriptiveUi();
                                } catch (ResourceException e) {
                                    // A failed reload is logged and the loop goes on with the
                                    // remaining paths.
                                    MetadataPanel.log.error("Error updating descriptive metadata: " + e.getMessage(), e);
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    // Any other exception escapes unchecked and ends handling of this event.
                    throw new RuntimeException(e);
                }
                break;
        }
    }
}
