/*
 * Immutable per-file record handed to processors. It holds the source file, optional technical
 * metadata of type T, an optional extraction error, optional descriptive metadata and an optional
 * thumbnail buffer. The constructor is package-private, so only classes in the processing package
 * create records, and only the source file is required.
 */
package de.lanteno.media.components.processing;

import com.google.common.base.Preconditions;

import de.lanteno.content.RegularFile;
import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.components.metadata.DescriptiveMetaData;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public abstract class ContentRecord<T> {

    private final RegularFile content;
    private final DescriptiveMetaData descriptiveMetadata;
    private final Exception metadataError;

    private final T metadata;

    /**
     * ProcessingTask releases this buffer right after the processor callback returns, so it must
     * not be used later.
     */
    private final MediaBuffer thumbnail;

    ContentRecord(@Nonnull final RegularFile content,
                  @Nullable final T metadata,
                  @Nullable final Exception metaDataExtractionError,
                  @Nullable final DescriptiveMetaData metaData,
                  @Nullable final MediaBuffer thumbnail) {

        // A null file fails here with NullPointerException carrying this message; every other
        // argument may be null.
        Preconditions.checkNotNull(content, "item cannot be null");

        this.content = content;
        this.metadata = metadata;
        this.descriptiveMetadata = metaData;
        this.metadataError = metaDataExtractionError;
        this.thumbnail = thumbnail;
    }


    @Nonnull
    public RegularFile getItem() {
        return content;
    }

    @Nullable
    public DescriptiveMetaData getDescriptiveMetadata() {
        return descriptiveMetadata;
    }

    @Nullable
    public Exception getMetadataError() {
        return metadataError;
    }

    @SuppressWarnings("WeakerAccess")
    @Nullable
    public T getMetadata() {
        return metadata;
    }

    @Nullable
    public MediaBuffer getThumbnail() {
        return thumbnail;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("ContentRecord{");
        sb.append("content=").append(content);
        sb.append(", descriptiveMetaData=").append(descriptiveMetadata);
        sb.append(", metaDataExtractionError=").append(metadataError);
        sb.append(", metaData=").append(metadata);
        sb.append(", thumbnail=").append(thumbnail);
        sb.append('}');
        return sb.toString();
    }

}
