/*
 * Record for still images whose technical metadata is a StreamPair. It only forwards its arguments
 * to the base constructor, so the base class's null rules apply.
 */
package de.lanteno.media.components.processing;

import de.lanteno.content.RegularFile;
import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.av.streams.StreamPair;
import de.lanteno.media.components.metadata.DescriptiveMetaData;

public class PictureRecord extends ContentRecord<StreamPair> {

    PictureRecord(final RegularFile content,
                  final StreamPair metaData,
                  final Exception metaDataExtractionError,
                  final DescriptiveMetaData descriptiveMetaData,
                  final MediaBuffer thumbnail) {

        super(content, metaData, metaDataExtractionError, descriptiveMetaData, thumbnail);
    }

}
