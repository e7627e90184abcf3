/*
 * Storage contract for CachedMetaDataProvider: separate stores of successful values and of
 * failures, both keyed by resource and requested type. Each CacheRecord holds the cached item in
 * first and a Long stamp in second, which the caller compares with the resource's last-modified
 * time.
 */
package de.lanteno.volume;

import de.lanteno.base.CacheRecord;
import de.lanteno.vfs.Resource;

public abstract interface MetaDataCache
{
    public abstract <T> CacheRecord<T, Long> getRecord(Resource paramResource, Class<T> paramClass);

    public abstract <T> CacheRecord<? extends Exception, Long> getError(Resource paramResource, Class<T> T)
            throws VolumeIOException;

    public abstract <T> void putRecord(Resource paramResource, Class<T> T, T paramT);

    public abstract <T> void putError(Resource paramResource, Class<T> T, Exception paramException)
            throws VolumeIOException;

    public abstract <T> void removeRecord(Resource paramResource, Class<T> T)
            throws VolumeIOException;

    public abstract <T> void removeError(Resource paramResource, Class<T> T)
            throws VolumeIOException;
}
