/*
 * Pairs an entry to upload with an optional destination subpath, plus two mutable slots for a
 * result handle and media info that are set after construction.
 */
package de.lanteno.media.components.upload;

import com.google.common.base.Preconditions;

import de.lanteno.content.Entry;
import de.lanteno.content.Path2;
import de.lanteno.media.av.stream.Extensible;
import de.lanteno.media.components.metadata.DescriptiveMetaData;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

/**
 * An item to upload and its properties.
 */
public class UploadItem {
    private final Entry item;
    /**
     * Null puts the entry into the task's base destination; otherwise the task resolves this path
     * under the base and creates it if missing.
     */
    private final Path2 destination;
    private DescriptiveMetaData resultHandle;
    private Extensible mediaInfo;

    public UploadItem(Entry item) {
        // Passing null sends the entry to the base destination.
        this(item, null);
    }

    public UploadItem(@Nonnull Entry item, @Nullable Path2 destination) {
        Preconditions.checkNotNull(item, "item must not be null");
        this.item = item;
        this.destination = destination;
    }

    public Entry getItem() {
        return item;
    }

    public Path2 getDestination() {
        return destination;
    }

    public DescriptiveMetaData getResultHandle() {
        return resultHandle;
    }

    public void setResultHandle(DescriptiveMetaData resultHandle) {
        this.resultHandle = resultHandle;
    }

    public Extensible getMediaInfo() {
        return mediaInfo;
    }

    public void setMediaInfo(Extensible mediaInfo) {
        this.mediaInfo = mediaInfo;
    }
}
