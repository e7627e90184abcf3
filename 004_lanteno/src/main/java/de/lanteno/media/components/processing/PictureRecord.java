package de.lanteno.media.components.processing;

import de.lanteno.core.MediaItem;
import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.av.container.VideoStreamHolder;
import de.lanteno.media.components.metadata.DescriptiveMetaData;

/**
 * Record for still images. Its metadata is the picture stream holder, which is null unless the
 * container was needed and read successfully.
 */
public class PictureRecord extends ContentRecord<VideoStreamHolder> {

    PictureRecord(final MediaItem content,
                  final VideoStreamHolder metaData,
                  final Exception metaDataExtractionError,
                  final DescriptiveMetaData descriptiveMetaData,
                  final MediaBuffer thumbnail) {

        super(content, metaData, metaDataExtractionError, descriptiveMetaData, thumbnail);
    }

}
