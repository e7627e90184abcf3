/*
 * Holds a file's size, optional creation time, required last-modified time and, per hash
 * algorithm, at most one hash paired with the milliseconds spent computing it. Hashes go in
 * through putHash, whose overloads all convert their input to a HashCode. They come back out
 * through getHash and getHashMillis, which return null or -1 when the algorithm has no entry.
 */
package de.lanteno.media.components.hashlist;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.google.common.hash.HashCode;

import de.lanteno.base.Pair;
import de.lanteno.hash.HashAlgorithm;

import java.time.Instant;
import java.util.Collections;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

class CacheEntry {

    private final long size;
    private final Instant created;
    private final Instant lastModified;
    /**
     * Each value pairs the hash with its computation time in milliseconds.
     */
    private final Map<HashAlgorithm, Pair<HashCode, Long>> hashes;

    CacheEntry(long size, @Nullable Instant created, @Nonnull Instant lastModified) {
        Preconditions.checkNotNull(lastModified, "last modified cannot be null");

        this.hashes = Maps.newHashMap();
        this.size = size;
        this.created = created;
        this.lastModified = lastModified;
    }

    long getSize() {
        return size;
    }

    @Nullable
    Instant getCreated() {
        return created;
    }

    @Nonnull
    Instant getLastModified() {
        return lastModified;
    }

    /**
     * Returns a read-only view, so additions still have to go through putHash and its overwrite
     * check.
     */
    public Map<HashAlgorithm, Pair<HashCode, Long>> getHashes() {
        return Collections.unmodifiableMap(hashes);
    }

    CacheEntry putHash(@Nonnull HashAlgorithm type, @Nonnull byte[] hash, long hashMillis) {
        return putHash(type, HashCode.fromBytes(hash), hashMillis);
    }

    /**
     * The text must be an even-length hexadecimal string, otherwise HashCode.fromString throws
     * IllegalArgumentException.
     */
    CacheEntry putHash(@Nonnull HashAlgorithm type, @Nonnull String hash, long hashMillis) {
        return putHash(type, HashCode.fromString(hash), hashMillis);
    }

    CacheEntry putHash(@Nonnull HashAlgorithm type, @Nonnull HashCode hash, long hashMillis) {
        // A second hash for the same algorithm throws IllegalStateException, so the first stored
        // value always wins; returning this allows chained calls.
        Preconditions.checkState(
                !hashes.containsKey(type),
                "Cannot overwrite hash value");
        this.hashes.put(type, Pair.of(hash, hashMillis));
        return this;
    }

    HashCode getHash(HashAlgorithm type) {
        final Pair<HashCode, Long> hashCodeLongPair = hashes.get(type);
        return hashCodeLongPair != null ? hashCodeLongPair.first : null;
    }

    long getHashMillis(HashAlgorithm type) {
        final Pair<HashCode, Long> hashCodeLongPair = hashes.get(type);
        return hashCodeLongPair != null ? hashCodeLongPair.second : -1;
    }

    @Override
    public String toString() {
        return "OffloadingCacheEntry{" +
                "size=" + this.size +
                ", created=" + this.created +
                ", lastModified=" + this.lastModified +
                ", hashes=" + this.hashes +
                '}';
    }
}
