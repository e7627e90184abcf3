package de.lanteno.mediatool.controls;

import de.lanteno.content.FsPath;
import de.lanteno.content.RegularFile;
import de.lanteno.media.components.index.ResourceEvent;
import de.lanteno.media.components.index.VolumeProvider;
import de.lanteno.media.components.metadata.DescriptiveMetaData;
import de.lanteno.swing2.EdtEventHandler;

/**
 * Reapplies a LutController's LUTs when a resource event reports a change to the descriptive
 * metadata of the played file, which may have changed its camera or creative LUT.
 */
class LutChangeHandler extends EdtEventHandler<ResourceEvent> {

    final LutController owner;
    final RegularFile file;

    LutChangeHandler(LutController owner, RegularFile file) {
        this.owner = owner;
        this.file = file;
    }

    @Override
    protected void handleEventOnEdt(final ResourceEvent event) {
        // Other event types are ignored.
        switch (event.getType()) {
            case ITEMS_MODIFIED:
            case DESCRIPTIVE_METADATA_CHANGED:
                try {
                    // volumes must match
                    if (!event.getProvider().equals(file.adaptTo(VolumeProvider.class))) {
                        break;
                    }
                    for (FsPath path : event.getPaths()) {
                        if (path.equals(file.getPath())) {
                            owner.loadMetadata(file.adaptTo(DescriptiveMetaData.class));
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
