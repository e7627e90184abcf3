/*
 * Size and dates are fixed at construction from a read hash-list entry; the hash is attached
 * afterwards through withXxhash64.
 */
package de.lanteno.media.components.hashlist;

import com.google.common.base.Preconditions;

import java.time.Instant;

/**
 * Lightweight counterpart of {@link HashEntry} holding only size, dates and the xxHash64 value.
 *
 */
class EntryBuilder {
    private final long size;
    private final Instant creationTime;
    private final Instant lastModified;
    private byte[] hash = null;
    /**
     * Stays -1 until withXxhash64 sets it; CopyHashTask passes -1 as well.
     */
    private long hashValue = -1L;

    EntryBuilder(long size, Instant creationTime, Instant lastModified) {
        this.size = size;
        this.creationTime = creationTime;
        this.lastModified = lastModified;
    }

    /**
     * Only a null stored hash may be set: a call after a non-null hash throws
     * IllegalStateException, while a call after a null hash succeeds.
     */
    EntryBuilder withXxhash64(byte[] hash, long hashValue) {
        Preconditions.checkState(this.hash == null, "Cannot overwrite xxHash64 value");
        this.hash = hash;
        this.hashValue = hashValue;

        return this;
    }

    long getSize() {
        return this.size;
    }

    Instant getCreationTime() {
        return this.creationTime;
    }

    Instant getLastModified() {
        return this.lastModified;
    }

    byte[] getHash() {
        return this.hash;
    }

    long getHashValue() {
        return this.hashValue;
    }
}
