/*
 * Puts a MetaDataCache in front of another provider. A cached failure or value is reused while its
 * stored stamp is not older than the source's last-modified time; otherwise it is removed and the
 * delegate is asked. The delegate's answer or exception is cached before being returned or
 * rethrown.
 */
package de.lanteno.volume.cache;

import com.google.common.base.Stopwatch;

import de.lanteno.base.Pair;
import de.lanteno.content.Adaptable;
import de.lanteno.content.IoSource;

import java.util.List;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CachingMetaDataProvider implements MetaDataProvider {
    private Logger logger = LoggerFactory.getLogger(getClass());
    private MetaDataProvider delegate;
    private MetaDataCache cache;

    /**
     * Simple meta data provider implementation wrapping another delegate provider to intercept requests with a cache.
     */
    public CachingMetaDataProvider(MetaDataProvider delegate, MetaDataCache cache) {
        this.delegate = delegate;
        this.cache = cache;
    }

    @Override
    public List<Class<?>> getSupportedTypes() {
        // Reports the delegate's types, so volume lookup treats the wrapper exactly like the
        // delegate.
        return delegate.getSupportedTypes();
    }

    @Override
    @SneakyThrows
    public <T> T getMetaData(Adaptable a, Class<T> type) {
        // Sources that are not an IoSource get 0, so for them any cached record with a non-null
        // stamp counts as current.
        long lastModified = (a instanceof IoSource) ? IoSource.class.cast(a).getLastModified().getTime() : 0;
        logger.debug("metaDataFor {}, {}", a, type.getSimpleName());
        Pair<? extends Exception, Long> error = cache.getCachedError(a, type);
        if (error != null) {
            logger.trace("found cached error");

            // A null stamp counts as outdated. Example: an error stamped 1000 for a source
            // modified at 1500 is dropped, and the value lookup follows.
            if (error.second != null && error.second >= lastModified) {
                throw error.first;
            } else {
                logger.trace("invalidating outdated cached error");
                cache.removeCachedError(a, type);
            }
        }
        Pair<T, Long> result = cache.getCachedMetaData(a, type);
        if (result != null) {
            logger.trace("found cached metdata record {}", result);

            if (result.second != null && result.second >= lastModified) {
                logger.debug("returning cached metadata {}", result.first);
                return result.first;
            } else {
                logger.trace("invalidating outdated cached metdata");
                cache.removeCachedMetaData(a, type);
            }
        }
        try {
            Stopwatch s = Stopwatch.createStarted();
            T metaData = delegate.getMetaData(a, type);
            logger.debug("retrieved metadata {} in {}", metaData, s);

            cache.putCachedMetaData(a, type, metaData);
            // Errors are checked first, so clearing the error after a success keeps an older
            // failure from shadowing the new value on the next call.
            cache.removeCachedError(a, type);
            return metaData;
        } catch (Exception e) {
            // The exception is cached and then rethrown unchanged; SneakyThrows lets checked
            // exceptions through undeclared.
            cache.putCachedError(a, type, e);
            throw e;
        }
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " wrapping " + delegate;
    }
}
