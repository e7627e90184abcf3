/*
 * Immutable holder for one processed file and what was gathered about it: the file, metadata of
 * type T, the exception raised while extracting that metadata, descriptive metadata and a
 * thumbnail buffer. Only the file is required, and every other part may be null. Subclasses fix T
 * for one kind of media.
 */
package de.lanteno.media.components.metadata;

import com.google.common.base.Preconditions;

import de.lanteno.content.RegularFile;
import de.lanteno.media.av.MediaBuffer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public abstract class ContentRecord<T>
{
    private final RegularFile content;
    private final DescriptiveMetaData descriptiveMetaData;
    private final Exception metaDataExtractionError;
    private final T metaData;
    private final MediaBuffer thumbnail;
    
    /**
     * Package-private, so only code in this package builds records, as the extraction task does.
     * Only the file is null-checked; the other four arguments are stored exactly as passed.
     */
    ContentRecord(@Nonnull RegularFile item, @Nullable T metaData, @Nullable Exception metaDataExtractionError, @Nullable DescriptiveMetaData descriptiveMetaData, @Nullable MediaBuffer thumbnail)
    {
        Preconditions.checkNotNull(item, "item cannot be null");
        this.content = item;
        this.metaData = metaData;
        this.descriptiveMetaData = descriptiveMetaData;
        this.metaDataExtractionError = metaDataExtractionError;
        this.thumbnail = thumbnail;
    }
    
    @Nonnull
    public RegularFile getContent()
    {
        return content;
    }
    
    @Nullable
    public DescriptiveMetaData getDescriptiveMetaData()
    {
        return descriptiveMetaData;
    }
    
    @Nullable
    public Exception getMetaDataExtractionError()
    {
        return metaDataExtractionError;
    }
    
    @Nullable
    public T getMetaData()
    {
        return metaData;
    }
    
    @Nullable
    public MediaBuffer getThumbnail()
    {
        return thumbnail;
    }
    
    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder("ContentRecord{");
        sb.append("content=").append(content);
        sb.append(", descriptiveMetaData=").append(descriptiveMetaData);
        sb.append(", metaDataExtractionError=").append(metaDataExtractionError);
        sb.append(", metaData=").append(metaData);
        sb.append(", thumbnail=").append(thumbnail);
        sb.append('}');
        return sb.toString();
    }
}
