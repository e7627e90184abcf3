package de.lanteno.media.components.processing;

import de.lanteno.core.MediaItem;
import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.av.container.AvMetadataHolder;
import de.lanteno.media.components.metadata.DescriptiveMetaData;

/**
 * Used for both video and audio items. Audio records never carry a thumbnail.
 */
public class VideoRecord extends ContentRecord<AvMetadataHolder> {
    VideoRecord(final MediaItem content,
                final AvMetadataHolder metaData,
                final Exception metaDataExtractionError,
                final DescriptiveMetaData descriptiveMetaData,
                final MediaBuffer thumbnail) {

        super(content, metaData, metaDataExtractionError, descriptiveMetaData, thumbnail);
    }
}
