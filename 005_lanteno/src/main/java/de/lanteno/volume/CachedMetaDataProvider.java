/*
 * Decorator that memoizes a delegate provider's results, and optionally its failures, in a
 * MetaDataCache keyed by resource and type. Each cached record carries a Long stamp that is
 * compared with the resource's last-modified time. A missing or older stamp discards the entry and
 * falls through to the delegate.
 */
package de.lanteno.volume;

import com.google.common.base.Stopwatch;

import de.lanteno.base.CacheRecord;
import de.lanteno.vfs.Content;
import de.lanteno.vfs.Resource;

import java.util.List;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CachedMetaDataProvider implements MetaDataProvider
{
    private Logger log = LoggerFactory.getLogger(getClass());

    private MetaDataProvider delegate;
    private MetaDataCache cache;
    private final boolean cacheErrors;

    public CachedMetaDataProvider(MetaDataProvider delegate, MetaDataCache cache, boolean cacheErrors)
    {
        this.delegate = delegate;
        this.cache = cache;
        this.cacheErrors = cacheErrors;
    }

    @Override
    public List<Class<?>> getSupportedTypes()
    {
        return this.delegate.getSupportedTypes();
    }

    @Override
    @SneakyThrows
    public <T> T getMetaData(Resource resource, Class<T> type)
    {
        // Only Content resources have a modification time; for others this is 0, so any record
        // with a non-negative stamp stays valid.
        long lastModified = resource instanceof Content ? ((Content) resource).getLastModified().getTime() : 0L;

        this.log.debug("metaDataFor {}, {}", resource, type.getSimpleName());

        if (this.cacheErrors) {
            CacheRecord<? extends Exception, Long> errorRecord = this.cache.getError(resource, type);
            if (errorRecord != null) {
                this.log.trace("found cached error");
                // Checked before the value cache, so a current cached error is rethrown even when
                // a value record also exists. Example: stamp 1000 against last-modified 1500 is
                // stale and removed, while stamp 1500 is kept because the test is strict.
                if (errorRecord.second == null || ((Long) errorRecord.second).longValue() < lastModified) {
                    this.log.trace("invalidating outdated cached error");
                    this.cache.removeError(resource, type);
                } else {
                    throw errorRecord.first;
                }
            }
        }

        CacheRecord<T, Long> record = this.cache.getRecord(resource, type);
        if (record != null) {
            this.log.trace("found cached metdata record {}", record);
            if ((record.second == null) || (((Long) record.second).longValue() < lastModified)) {
                this.log.trace("invalidating outdated cached metdata");
                this.cache.removeRecord(resource, type);
            } else {
                this.log.debug("returning cached metadata {}", record.first);
                return (T) record.first;
            }
        }
        try
        {
            Stopwatch stopwatch = Stopwatch.createStarted();
            T metaData = (T) this.delegate.getMetaData(resource, type);
            this.log.debug("retrieved metadata {} in {}", metaData, stopwatch);
            this.cache.putRecord(resource, type, metaData);
            if (this.cacheErrors) {
                // A success clears any earlier error so that it cannot shadow the fresh value on
                // the next call.
                this.cache.removeError(resource, type);
            }
            return metaData;
        } catch (Exception e) {
            if (this.cacheErrors) {
                this.cache.putError(resource, type, e);
            }
            // Rethrown as-is; SneakyThrows lets checked exceptions from the delegate or the cache
            // leave without a throws clause.
            throw e;
        }
    }

    @Override
    public String toString()
    {
        return getClass().getSimpleName() + " wrapping " + this.delegate;
    }
}
