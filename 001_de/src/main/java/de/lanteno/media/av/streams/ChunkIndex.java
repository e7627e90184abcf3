package de.lanteno.media.av.streams;

import de.lanteno.media.av.time.TimeValue;

/**
 * Groups an offset, its entry array and a time value.
 */
public interface ChunkIndex {
    long getOffset();

    long[] getEntries();

    TimeValue getTime();
}
