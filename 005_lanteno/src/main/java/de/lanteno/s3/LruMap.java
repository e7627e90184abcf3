/*
 * A LinkedHashMap of Content keyed by S3Location that drops its eldest entry once a positive
 * maxSize is exceeded, and clears the buffer cache of an evicted S3Content.
 */
package de.lanteno.s3;

import de.lanteno.io.Content;
import de.lanteno.readahead.BufferCache;

import java.util.LinkedHashMap;
import java.util.Map;

class LruMap extends LinkedHashMap<S3Location, Content> {
    final int maxSize;

    LruMap(int initialCapacity, float loadFactor, boolean accessOrder, int maxSize) {
        super(initialCapacity, loadFactor, accessOrder);
        this.maxSize = maxSize;
    }

    /**
     * LinkedHashMap calls this after each insert, and in access order the eldest entry is the
     * least recently used. With maxSize 2, a third put evicts the entry touched longest ago. A
     * maxSize of 0 also leaves the map unbounded.
     */
    @Override
    protected boolean removeEldestEntry(Map.Entry<S3Location, Content> eldest) {
        // a negative maximum means the map is unbounded
        boolean b = maxSize > 0 && size() > maxSize;

        if (b) {
            S3ClientCache.log.info("Evicting content for objectId [{}] from content cache[maxSize: {}]", eldest.getKey(), maxSize);
            if (eldest.getValue() instanceof S3Content) {
                BufferCache cache = ((S3Content) eldest.getValue()).getCache();
                if (cache != null) {
                    cache.clear();
                }
            }
        }

        return b;
    }
}
