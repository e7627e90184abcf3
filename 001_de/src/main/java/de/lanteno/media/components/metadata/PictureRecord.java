/*
 * Content record for still images whose metadata is a StreamPair; the package-private constructor
 * passes every argument to ContentRecord unchanged.
 */
package de.lanteno.media.components.metadata;

import de.lanteno.content.RegularFile;
import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.av.streams.StreamPair;

import javax.annotation.Nullable;

public class PictureRecord extends ContentRecord<StreamPair>
{
    PictureRecord(RegularFile picture, @Nullable StreamPair pictureMetaData, @Nullable Exception pictureMetaDataLoadError,
            @Nullable DescriptiveMetaData descriptiveMetaData, @Nullable MediaBuffer thumbnail)
    {
        super(picture, pictureMetaData, pictureMetaDataLoadError, descriptiveMetaData, thumbnail);
    }
}
