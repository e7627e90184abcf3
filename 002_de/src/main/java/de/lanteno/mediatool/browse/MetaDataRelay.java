package de.lanteno.mediatool.browse;

import de.lanteno.media.components.metadata.AbstractDescriptiveMetaData;
import de.lanteno.media.components.metadata.FileInfo;
import de.lanteno.media.components.metadata.MediaItem;

/**
 * A simple relay used when editing viewItem metadata.
 *
 */
class MetaDataRelay extends AbstractDescriptiveMetaData {

    final EditMultipleDialog dialog;


    MetaDataRelay(EditMultipleDialog dialog) {
        this.dialog = dialog;
    }

    @Override public void removeItems() {
        // Removal is unsupported, so callers may only add or read through this object.
        throw new UnsupportedOperationException();
    }

    @Override public void clearItems() {
        throw new UnsupportedOperationException();
    }

    @Override public void removeChild(MediaItem child) {
        throw new UnsupportedOperationException();
    }

    @Override public FileInfo getDetails() {
        // No file stands behind this relay, so there are no details to give.
        return null;
    }

}
