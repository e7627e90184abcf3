package de.lanteno.mediatool.controls;

import de.lanteno.content.FsPath;
import de.lanteno.content.RegularFile;
import de.lanteno.media.components.index.ResourceEvent;
import de.lanteno.media.components.index.VolumeProvider;
import de.lanteno.media.components.metadata.DescriptiveMetaData;
import de.lanteno.swing2.EdtEventHandler;

/**
 * Re-reads the played file's descriptive metadata (markers, in and out points) when a resource
 * event reports a change to that file.
 */
class ResourceEventHandler extends EdtEventHandler<ResourceEvent> {

    final PlaybackController owner;

    ResourceEventHandler(PlaybackController owner) {
        this.owner = owner;
    }

    @Override
    protected void handleEventOnEdt(final ResourceEvent event) {
        // Other event types are ignored.
        switch (event.getType()) {
            case ITEMS_MODIFIED:
            case DESCRIPTIVE_METADATA_CHANGED:
                final RegularFile file = owner.reset();
                try {
                    // volumes must match
                    if (!event.getProvider().equals(file.adaptTo(VolumeProvider.class))) {
                        break;
                    }
                    for (FsPath path : event.getPaths()) {
                        if (path.equals(file.getPath())) {
                            owner.setMetadata(file.adaptTo(DescriptiveMetaData.class));
                            break;
                        }
                    }
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
                break;
            default:
                break;
        }
    }
}
