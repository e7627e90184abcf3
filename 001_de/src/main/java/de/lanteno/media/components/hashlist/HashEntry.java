/*
 * One file row of a hash list: relative path, size, optional creation date, last-modified and hash
 * dates, hex hash strings per algorithm and an optional reference flag.
 */
package de.lanteno.media.components.hashlist;

import java.time.Instant;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class HashEntry {
    private final String path;
    private final long size;
    private final Instant creationDate;
    private final Instant lastModified;
    private final Map<HashAlgorithm, String> hashes = new HashMap<>();
    private final Instant hashDate;
    /**
     * Null means the reference attribute was absent; the serializer then writes none.
     */
    private final Boolean referenceHashList;

    public HashEntry(String path, long size, @Nullable Instant creationDate, @Nonnull Instant lastModified, Map<HashAlgorithm, String> values, @Nonnull Instant hashDate, Boolean referenceHashList) {
        this.path = path;
        this.size = size;
        this.creationDate = creationDate;
        this.lastModified = lastModified;
        // Copies the given map, so later changes to it do not reach this entry; getHashes still
        // returns the internal map itself.
        this.hashes.putAll(values);
        this.hashDate = hashDate;
        this.referenceHashList = referenceHashList;
    }

    public String getPath() {
        return this.path;
    }

    public long getSize() {
        return this.size;
    }

    Instant getCreationDate() {
        return this.creationDate;
    }

    Instant getLastModified() {
        return this.lastModified;
    }

    public Map<HashAlgorithm, String> getHashes() {
        return this.hashes;
    }

    Instant getHashDate() {
        return this.hashDate;
    }

    public Boolean getReferenceHashList()
    {
        return referenceHashList;
    }
}
