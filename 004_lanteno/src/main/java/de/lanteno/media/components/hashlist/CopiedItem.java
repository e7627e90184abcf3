package de.lanteno.media.components.hashlist;

import com.google.common.hash.HashCode;

import de.lanteno.storage.ResourcePath;

import java.time.Instant;

/**
 * One copied file with its size, copy and hash durations and its hash. The hash may be null when
 * no algorithm was used.
 */
public class CopiedItem {

    private final ResourcePath file;
    private final Instant creationTime;
    private final long size;
    /**
     * Package-visible because CopyResult filters on it directly. A negative value means not
     * measured.
     */
    final long copyTimeMillis;
    private final HashCode hash;
    private final long hashTimeMillis;

    public CopiedItem(ResourcePath file, long size, Instant creationTime, long copyTimeMillis, HashCode hash, long hashTimeMillis) {
        this.file = file;
        this.size = size;
        this.creationTime = creationTime;
        this.copyTimeMillis = copyTimeMillis;
        this.hash = hash;
        this.hashTimeMillis = hashTimeMillis;
    }

    public ResourcePath getFile() {
        return file;
    }

    public long getSize() {
        return size;
    }

    Instant getCreationTime() {
        return creationTime;
    }

    long getCopyTimeMillis() {
        return copyTimeMillis;
    }

    HashCode getHash() {
        return hash;
    }

    long getHashTimeMillis() {
        return hashTimeMillis;
    }
}
