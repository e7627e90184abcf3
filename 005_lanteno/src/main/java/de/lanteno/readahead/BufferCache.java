package de.lanteno.readahead;

import com.google.common.base.Preconditions;

import java.util.List;

/**
 * In LruBufferCache, every buffer returned by get or getRange is retained for the caller, who must
 * release it.
 */
public interface BufferCache {

    ReadAheadBuffer get(int position);

    List<ReadAheadBuffer> getRange(long position, long length);

    void put(ReadAheadBuffer readAheadBuffer);

    void remove(int position);

    void clear();

    int getChunkSize();

    /**
     * Basic LRU cache.
     *
     * @param maxSize Max size of the cache in bytes. Buffers are removed in chunk size, i.e.
     *                the eviction has to remove an entire buffer.
     * @return lru cache
     */
    static BufferCache create(long maxSize) {
        // Uses the default chunk size, which is also the smallest allowed.
        return create(maxSize, ReadAheadChannel.DEFAULT_CHUNK_SIZE);
    }

    static BufferCache create(long maxSize, int chunkSize) {
        Preconditions.checkArgument(chunkSize >= ReadAheadChannel.DEFAULT_CHUNK_SIZE,
                "Minimum chunk size is [{}], requested was [{}]",
                ReadAheadChannel.DEFAULT_CHUNK_SIZE, chunkSize);
        // Access order keeps the least recently used entry eldest, which LruMap evicts; maxSize /
        // chunkSize is the entry limit, e.g. 64 MiB over 1 MiB chunks keeps 64 buffers.
        final var map = new LruMap(16, 0.75f, true,
                maxSize, chunkSize);
        return new LruBufferCache(map, chunkSize, maxSize);
    }

}
