/*
 * Caches Content per S3Location in an access-ordered LruMap and loads missing entries through a
 * function supplied by the caller.
 */
package de.lanteno.s3;

import de.lanteno.io.Content;

import java.util.Map;
import java.util.function.Function;

class ContentCache {
    private final Map<S3Location, Content> entries;

    private ContentCache(Map<S3Location, Content> entries) {
        this.entries = entries;
    }

    public static ContentCache create(int maxEntries) {
        LruMap map = new LruMap(16, 0.75f, true, maxEntries);
        return new ContentCache(map);
    }

    /**
     * Synchronized because LinkedHashMap is not thread-safe. The loader runs inside the lock, so
     * concurrent callers wait while a miss is loaded.
     */
    public synchronized Content getOrLoad(S3Location object, Function<S3Location, Content> o) {
        return entries.computeIfAbsent(object, o);
    }
}
