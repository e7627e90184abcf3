/*
 * Immutable record of one copied file: its path, size, creation time and copy duration, plus its
 * hash and hashing duration, which CopyResult collects and totals.
 */
package de.lanteno.media.components.hashlist;

import com.google.common.hash.HashCode;

import de.lanteno.content.FsPath;

import java.time.Instant;

public class CopiedItem {

    private final FsPath file;
    private final Instant creationTime;
    private final long size;
    /**
     * Left package-visible because CopyResult reads it directly, counting only values of zero or
     * more as copy time; CopyResult likewise sums only positive hash times.
     */
    final long copyTimeMillis;
    private final HashCode hash;
    private final long hashTimeMillis;

    public CopiedItem(FsPath file, long size, Instant creationTime, long copyTimeMillis, HashCode hash, long hashTimeMillis) {
        this.file = file;
        this.size = size;
        this.creationTime = creationTime;
        this.copyTimeMillis = copyTimeMillis;
        this.hash = hash;
        this.hashTimeMillis = hashTimeMillis;
    }

    public FsPath getFile() {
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
