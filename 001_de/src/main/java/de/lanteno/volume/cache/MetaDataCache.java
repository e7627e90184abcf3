package de.lanteno.volume.cache;

import de.lanteno.base.Pair;
import de.lanteno.content.Adaptable;

/**
 * Records are keyed by object and type, and each pairs a value with a Long timestamp.
 * CachingMetaDataProvider treats a null timestamp, or one older than the source's time, as stale.
 */
public interface MetaDataCache {
    /**
     * Retrieves cached meta data or returns null.
     */
    <T> Pair<T, Long> getCachedMetaData(Adaptable a, Class<T> type);

    /**
     * Retrieves a cached exception object reporting failure to obtain the meta data.
     */
    <T> Pair<? extends Exception, Long> getCachedError(Adaptable a, Class<T> type) throws VolumeException;

    /**
     * Adds meta data information to the cache.
     */
    <T> void putCachedMetaData(Adaptable a, Class<T> type, T metaData);

    /**
     * Adds information about a failure to obtain meta data information to the cache.
     */
    <T> void putCachedError(Adaptable a, Class<T> type, Exception e) throws VolumeException;

    /**
     * Removes meta data cached for the given object.
     */
    <T> void removeCachedMetaData(Adaptable a, Class<T> type) throws VolumeException;

    /**
     * Removes error information cached for the given object.
     */
    <T> void removeCachedError(Adaptable a, Class<T> type) throws VolumeException;

}
