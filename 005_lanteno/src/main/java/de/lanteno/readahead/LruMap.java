/*
 * Access-ordered map that, after each insert, evicts the least recently used buffer once the entry
 * count exceeds maxSize / chunkSize, releasing the cache's reference to it.
 */
package de.lanteno.readahead;

import java.util.LinkedHashMap;
import java.util.Map;

class LruMap extends LinkedHashMap<Integer, ReadAheadBuffer> {

    final long maxSize;
    final int chunkSize;

    LruMap(int initialCapacity, float loadFactor, boolean accessOrder, long maxSize, int chunkSize) {
        super(initialCapacity, loadFactor, accessOrder);
        this.maxSize = maxSize;
        this.chunkSize = chunkSize;
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry<Integer, ReadAheadBuffer> eldest) {
        // For example, a 1 MiB maximum with 64 KiB chunks keeps at most 16 entries.
        final var shouldRemove = size() > maxSize / chunkSize;
        if (shouldRemove) {
            eldest.getValue().release();
        }
        return shouldRemove;
    }

}
