package de.lanteno.g.cache;

import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;

import de.lanteno.content.ByteUnit;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Cache for pre-fetched read buffers.
 *
 * Cache is bounded by the number of underlying entries weighed by their respective buffer size.
 */
public interface ChunkCache {

    /**
     * Fetch an existing chunk from the cache.
     *
     * @param index Zero-based index number of the cache entry to get.
     * @return chunk with the given index and the cache's <code>chunkSize</code> or <code>null</code> if there is none.
     */
    RefCountedChunk get(int index);

    /**
     * Fetch all available chunks starting at the given offset up until the given length from the cache.
     * Retrieval will never try to load chunks that are not present in the cache and therefore never fetches
     * more data than available.
     *
     * @param offset Offset from which to start reading from the underlying data source.
     * @param length Requested number of bytes to fetch.
     *
     * @return List of the chunks starting at the given offset. This list might not encompass all requested chunks.
     */
    List<RefCountedChunk> getChunks(long offset, long length);

    /**
     * Store the given chunk in the cache. If there is already a chunk associated with the provided index, it is replaced.
     *
     * @param chunk {@link RefCountedChunk} to store.
     */
    void put(RefCountedChunk chunk);

    /**
     * Remove an existing cache entry, which might have been added as part of a read request or by pre-fetching.
     *
     * @param index Zero-based index number of the cache entry to release.
     */
    void remove(int index);

    /**
     * Release all cache entries.
     */
    void clear();

    /**
     * The cache's default chunk size.
     * @return The number of bytes used to read data from the underlying channel to build up the cache.
     */
    int getChunkSize();


    /**
     * Creates an LRU cache with the default chunk size of {@link ReadAheadChannel#MIN_CHUNK_SIZE}.
     *
     * @param maxSize Maximum amount of bytes to hold in-memory.
     * @return A new LRU cache ready to be wrapped around an existing {@link PositionedChannel}.
     */
    static ChunkCache create(long maxSize) {
        // Uses the smallest allowed chunk size, 32 KiB.
        return create(maxSize, ReadAheadChannel.MIN_CHUNK_SIZE);
    }

    /**
     * Creates an LRU instance with the given maximum number of cached bytes.
     *
     * @param maxSize Maximum number of bytes to hold in-memory.
     * @param chunkSize The number of bytes to read from the underlying channel per chunk.
     * @return A new LRU cache ready to be wrapped around an existing {@link PositionedChannel}.
     */
    static ChunkCache create(long maxSize, int chunkSize) {
        // Chunk sizes below MIN_CHUNK_SIZE are rejected with IllegalArgumentException.
        Preconditions.checkArgument(
                chunkSize >= ReadAheadChannel.MIN_CHUNK_SIZE,
                "Minimum chunk size is [{}], requested was [{}]", ReadAheadChannel.MIN_CHUNK_SIZE, chunkSize);

        // Use LinkedHashMap to implement the LRU pattern
        var lru = new LinkedHashMap<Integer, RefCountedChunk>(16, 0.75f, true) {
            // The third constructor argument makes the map access-ordered, so get() moves an entry
            // to the end and the eldest entry is the least recently used.
            @Override
            protected boolean removeEldestEntry(Map.Entry<Integer, RefCountedChunk> elden) {
                // Capacity in entries is maxSize / chunkSize, rounded down. For example, 1 MiB
                // with 32 KiB chunks allows 32 entries, and a 33rd put evicts one. If maxSize is
                // below chunkSize, the limit is 0 and every newly put entry is evicted at once.
                boolean remove =  size() > maxSize / chunkSize;
                if (remove) {
                    // Drops only the cache's own reference. Readers that retained the chunk keep
                    // it alive.
                    elden.getValue().release();
                }
                return remove;
            }
        };

        // Every map access is synchronized on this instance, because get() on an access-ordered
        // LinkedHashMap also reorders it.
        return new ChunkCache() {

            private static final Logger log = LoggerFactory.getLogger(ChunkCache.class);

            @Override
            public synchronized RefCountedChunk get(int index) {
                var chunk = lru.get(index);
                // The returned chunk carries an extra reference that the caller must release.
                return chunk != null ? chunk.retain() : null;
            }

            @Override
            public synchronized List<RefCountedChunk> getChunks(long offset, long length) {
                List<RefCountedChunk> blocks = new ArrayList<>();
                // The number of probes is length / chunkSize, rounded down, starting at the chunk
                // that contains offset. For example, offset 40000 and length 65536 with 32 KiB
                // chunks probe indices 1 and 2.
                int fromIndex = (int) (offset / chunkSize);
                int chunkSize = getChunkSize();

                for (int i = fromIndex; i < fromIndex + (length / chunkSize); i++) {
                    RefCountedChunk block = lru.get(i);
                    if (block == null) {
                        // Stops at the first missing index, so the result is always a contiguous
                        // run of chunks starting at fromIndex.
                        break;
                    }
                    blocks.add(block.retain());
                }

                return blocks;
            }

            @Override
            public synchronized void put(RefCountedChunk chunk) {
                // The cache takes its own reference. The caller still holds whatever references it
                // had before.
                var evicted = lru.put(chunk.getIndex(), chunk.retain());
                if (evicted != null) {
                    evicted.release();
                }
            }

            @Override
            public synchronized void remove(int index) {
                var evicted = lru.remove(index);
                if (evicted != null) {
                    evicted.release();
                }
            }

            @Override
            public synchronized void clear() {
                Stopwatch sw = Stopwatch.createStarted();
                int numEntries = lru.size();
                // Widened to long so that entries times chunk size cannot overflow int.
                long numBytes = (long) numEntries * getChunkSize();

                // Each cache reference is released before the map is emptied. Chunks still
                // retained by readers survive this.
                lru.values().forEach(RefCountedChunk::release);
                lru.clear();

                log.info("Cleared [{}] cache entries ({}) in [{}]", numEntries, ByteUnit.forBytes(numBytes).format(numBytes, 2), sw);
            }

            @Override
            public int getChunkSize() {
                return chunkSize;
            }

            @Override
            public String toString() {
                // Long.MAX_VALUE is displayed as unlimited.
                return String.format("lru(maxSize: [%s])", maxSize == Long.MAX_VALUE ? "unlimited" : maxSize);
            }
        };
    }

}
