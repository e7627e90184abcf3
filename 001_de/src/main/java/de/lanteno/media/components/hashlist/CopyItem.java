/*
 * Record of one copied file: source path, byte count, hash bytes with the time they were taken,
 * and how long copying and hashing took in milliseconds.
 */
package de.lanteno.media.components.hashlist;

import de.lanteno.content.FsPath;

import java.time.Instant;

public class CopyItem {
    private final FsPath source;
    private final byte[] hash;
    private final Instant hashTime;
    private final long bytes;
    /**
     * Package-visible so CopyResult can filter on them; negative values are left out of its sums.
     */
    final long copyMillis;
    final long hashMillis;

    public CopyItem(FsPath source, long bytes, byte[] hash, Instant hashTime, long copyMillis, long hashMillis) {
        this.source = source;
        this.bytes = bytes;
        this.hash = hash;
        this.hashTime = hashTime;
        this.copyMillis = copyMillis;
        this.hashMillis = hashMillis;
    }

    public FsPath getSource() {
        return source;
    }

    public long getBytes() {
        return bytes;
    }

    /**
     * Returns the stored array itself, not a copy.
     */
    public byte[] getHash() {
        return hash;
    }

    Instant getHashTime() {
        return hashTime;
    }

    long getCopyMillis() {
        return copyMillis;
    }

    long getHashMillis() {
        return hashMillis;
    }
}
