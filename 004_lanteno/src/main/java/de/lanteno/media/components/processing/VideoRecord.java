/*
 * Record whose technical metadata is a MediaContainer; the processing task uses it for both video
 * and audio files. It adds nothing to the base record's fields or null rules.
 */
package de.lanteno.media.components.processing;

import de.lanteno.content.RegularFile;
import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.av.streams.MediaContainer;
import de.lanteno.media.components.metadata.DescriptiveMetaData;

public class VideoRecord extends ContentRecord<MediaContainer> {
    VideoRecord(final RegularFile content,
                final MediaContainer metaData,
                final Exception metaDataExtractionError,
                final DescriptiveMetaData descriptiveMetaData,
                final MediaBuffer thumbnail) {

        super(content, metaData, metaDataExtractionError, descriptiveMetaData, thumbnail);
    }
}
