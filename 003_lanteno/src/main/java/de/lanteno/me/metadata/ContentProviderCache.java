/*
 * Hands out one S3ClientCache for each combination of endpoint, region and path-style flag. It
 * builds each one from the media engine properties on the first request and keeps it in an
 * in-memory map until close. The string key built in getContentProvider decides which requests
 * share a client: the first caller for a key triggers construction, and later callers get the same
 * instance. Each built client reports evictions back to the CredentialsCache for that same
 * endpoint, region and flag.
 */
package de.lanteno.me.metadata;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;

import de.lanteno.content.Closeables2;
import de.lanteno.s3.S3ClientCache;
import de.lanteno.s3.TransferLimits;
import de.lanteno.me.MediaEngineConfig;
import de.lanteno.me.MediaEngineProperties;

import jakarta.annotation.PreDestroy;
import jakarta.inject.Inject;

import java.io.Closeable;
import java.net.URI;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import software.amazon.awssdk.core.retry.RetryMode;
import software.amazon.awssdk.regions.Region;

public class ContentProviderCache implements Closeable {

    private static final String NO_ENDPOINT_KEY = "___no-endpoint-specified___";
    private static final Logger log = LoggerFactory.getLogger(ContentProviderCache.class);

    private final MediaEngineConfig config;
    private final CredentialsCache factory;
    /**
     * Built without size or expiry limits, so a client stays cached until close() runs.
     */
    private final Cache<String, S3ClientCache> providers = Caffeine.newBuilder().build();

    @Inject
    public ContentProviderCache(MediaEngineConfig config, CredentialsCache factory) {
        this.config = config;
        this.factory = factory;
    }

    public S3ClientCache getContentProvider(URI endpoint, Region region, boolean forcePathStyle) {
        // A null endpoint is replaced by the fixed marker, so all endpoint-less requests for the
        // same region and flag share one client; that branch uses the region's string form, the
        // other its id.
        final String key = endpoint == null ? NO_ENDPOINT_KEY + ":" + region + ":" + forcePathStyle
                : endpoint + ":" + region.id() + ":" + forcePathStyle;
        // Caffeine runs this builder only when the key is absent, and concurrent callers for the
        // same key receive the single result.
        return providers.get(key, k -> {
            final MediaEngineProperties properties = config.mediaEngineProperties();
            final TransferLimits limits = new TransferLimits(properties.getS3ContentRequestLimit(),
                    properties.getS3ContentTransferLimit());
            final RetryMode retries = RetryMode.ADAPTIVE_V2;
            log.info(
                    "Creating new S3CachingContentProvider for endpoint {} and region {}"
                            + " with settings [contentCacheSize={}, readAheadCacheSize={}, limits={},"
                            + " retryMode={}, connectionAcquisitionTimeout={}, maxConcurrency={}]",
                    endpoint, region, properties.getS3ContentCacheSize(), properties.getS3ReadAheadCacheSize(),
                    limits, retries, properties.getS3ConnectionAcquisitionTimeout(), properties.getS3maxConcurrency());
            // The eviction listener captures this request's endpoint, region and flag, and passes
            // them with the evicted entry's bucket and key to CredentialsCache.invalidate.
            final S3ClientCache.Builder builder = S3ClientCache.builder(region)
                    .setContentCacheSize(properties.getS3ContentCacheSize())
                    .setCapacity(properties.getS3ReadAheadCacheSize())
                    .setTransform(limits)
                    .setEvictionListener((evictedKey, value) -> factory.invalidate(endpoint, region, forcePathStyle,
                            evictedKey.bucket(), evictedKey.key()))
                    .setRetryMode(retries)
                    .setConnectionTimeout(properties.getS3ConnectionAcquisitionTimeout())
                    .setMaxConcurrency(properties.getS3maxConcurrency());
            // Endpoint and path style are set only when given; otherwise the builder keeps its own
            // defaults.
            if (endpoint != null) {
                builder.setEndpoint(endpoint);
            }
            if (forcePathStyle) {
                builder.setForcePathStyle(true);
            }
            return builder.build();
        });
    }

    @PreDestroy
    @Override
    public void close() {
        providers.asMap().values().forEach(Closeables2::closeQuietly);
    }
}
