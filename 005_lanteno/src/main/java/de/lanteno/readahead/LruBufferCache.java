/*
 * Synchronized cache of read-ahead buffers, stored under each buffer's position on top of a
 * size-bounded LRU map. The cache owns one reference per stored buffer. A get or getRange hands
 * out an extra reference that the caller must release. Replacing, removing or clearing an entry
 * releases the cache's reference.
 */
package de.lanteno.readahead;

import com.google.common.base.Stopwatch;

import de.lanteno.content.ByteUnit;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("unchecked")
@AllArgsConstructor(access = AccessLevel.PACKAGE)
class LruBufferCache implements BufferCache {

    private static final Logger log = LoggerFactory.getLogger(BufferCache.class);

    final Map map;
    final int chunkSize;
    final long maxSize;

    @Override
    public synchronized ReadAheadBuffer get(int position) {
        final var b = (ReadAheadBuffer) map.get(position);
        return b != null ? b.retain() : null;
    }

    @Override
    public synchronized List<ReadAheadBuffer> getRange(long position, long length) {
        final var buffers = new ArrayList<ReadAheadBuffer>();
        final int fromKey = (int) (position / chunkSize);
        final int chunkSize = getChunkSize();
        // Walks consecutive keys starting at position / chunkSize and stops at the first missing
        // one; for example, position 100000 and length 200000 with 65536-byte chunks gives fromKey
        // 1 and 3 keys, which are 1, 2 and 3.
        for (int key = fromKey; key < fromKey + length / chunkSize; key++) {
            final var buf = (ReadAheadBuffer) map.get(key);
            if (buf == null) break;
            buffers.add(buf.retain());
        }
        return buffers;
    }

    @Override
    public synchronized void put(ReadAheadBuffer buffer) {
        // The cache takes its own reference, and any buffer displaced under the same key loses the
        // cache's reference.
        final var removed = (ReadAheadBuffer) map.put(buffer.getPosition(), buffer.retain());
        if (removed != null) removed.release();
    }

    @Override
    public synchronized void remove(int position) {
        final var r = (ReadAheadBuffer) map.remove(position);
        if (r != null) r.release();
    }

    @Override
    public synchronized void clear() {
        Stopwatch stop = Stopwatch.createStarted();
        final int numEntries = map.size();
        // Assumes every entry is a full chunk; the figure is only logged.
        final long bytes = (long) numEntries * getChunkSize();
        // Drops the cache's reference on each buffer before the map is emptied.
        map.values().forEach(v -> ((ReadAheadBuffer) v).release());
        map.clear();
        log.info("Removed [{}] cache entries ({}) in [{}]", numEntries, ByteUnit.of(bytes).format(bytes, 2), stop);
    }

    @Override
    public int getChunkSize() {
        return this.chunkSize;
    }

    @Override
    public String toString() {
        return String.format("lru(maxSize: [%s])", maxSize == Long.MAX_VALUE ? "unlimited" : maxSize);
    }

}
