package de.lanteno.s3;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.google.common.base.Preconditions;

import java.io.Closeable;
import java.net.URI;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

import de.lanteno.g.cache.ChunkCache;
import de.lanteno.g.cache.MutableReadAheadable;

import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import software.amazon.awssdk.core.client.config.ClientOverrideConfiguration;
import software.amazon.awssdk.core.retry.RetryMode;
import software.amazon.awssdk.http.crt.AwsCrtAsyncHttpClient;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.s3.S3AsyncClient;
import software.amazon.awssdk.services.s3.S3AsyncClientBuilder;
import software.amazon.awssdk.utils.IoUtils;
import software.amazon.awssdk.utils.Logger;

/**
 * A class to manage S3 client instances.
 * <p>
 * The cache can create and cache multiple S3 client instances for various buckets.
 * During the creation of an instance, the settings provided to the constructor are used.
 * <p>
 * The cache lifetime is basically the lifetime of a whole class of instances like an enclosing application.
 * The cache should be closed once when the client instances are dying.
 * Therefore a cache instance implements {@link Closeable} to provide a proper cleanup mechanism
 * of every S3 client. Optionally, and by default, additionally an unbounded blob cache is maintained to return
 * references to the same object from the cache. In this way instances using the same cache can share the same
 * channel (i.e. blob) for the same object id.
 */
public class S3ClientCache implements Closeable {
    private static final Logger LOG = Logger.loggerFor(S3ClientCache.class);
    private static final org.slf4j.Logger awsLog = LOG.logger();

    private final Builder config;
    private final Cache<String, S3AsyncClient> clients;
    private final ContentCache contentCache;

    /**
     * Works on a copy of the builder, so later changes to the caller's builder do not affect this
     * cache.
     */
    private S3ClientCache(Builder builder) {
        Preconditions.checkNotNull(builder);
        int cacheSize = builder.getContentCacheSize();
        //cache size -1 : no bounds
        //cache size  0 : disable cache
        //cache size  n : bounds
        Preconditions.checkArgument(cacheSize >= -1);

        // Unbounded and without expiry, so a client lives until close().
        this.clients = Caffeine.newBuilder().build();

        // chose and configure cache implementation here
        final Builder config = builder.copy();
        // Created for every size, including 0. With 0, each entry is dropped right after
        // insertion, so no channel is retained.
        this.contentCache = ContentCache.create(cacheSize, config.getEvictionListener());
        this.config = config;
    }

    private S3AsyncClient createClient() {
        S3AsyncClientBuilder clientBuilder = S3AsyncClient.builder()
                .region(config.getRegion());

        AwsCrtAsyncHttpClient.Builder httpClientBuilder = AwsCrtAsyncHttpClient.builder();

        // 0 keeps the CRT client's default concurrency. Likewise, a null timeout keeps its
        // default.
        if (config.getMaxConcurrency() != 0) {
            httpClientBuilder.maxConcurrency(config.getMaxConcurrency());
        }
        if (config.getConnectionTimeout() != null) {
            httpClientBuilder.connectionAcquisitionTimeout(config.getConnectionTimeout());
        }
        clientBuilder.httpClientBuilder(httpClientBuilder);

        AwsCredentialsProvider credentialsProvider = config.getCredentialsProvider();
        if (credentialsProvider != null) {
            clientBuilder.credentialsProvider(credentialsProvider);
        }
        URI endpoint = config.getEndpoint();
        if (endpoint != null) {
            clientBuilder.endpointOverride(endpoint);
        }
        if (config.isForcePathStyle()) {
            clientBuilder.forcePathStyle(true);
        }
        // The retry mode alone selects the retry strategy the SDK builds for this client.
        clientBuilder.overrideConfiguration(ClientOverrideConfiguration.builder()
                .retryStrategy(config.retryMode)
                .build());

        return clientBuilder.build();
    }

    public static S3ClientCache.Builder builder(Region region) {
        return new S3ClientCache.Builder(region);
    }

    /**
     * Default path: builds one S3Content per location, shared through the content cache.
     */
    public MutableReadAheadable newChannel(S3Location location) {
        return get(location, S3ContentBuilder::build);
    }

    public MutableReadAheadable get(S3Location location, ClientFunction function) {
        Preconditions.checkNotNull(location);
        Preconditions.checkNotNull(function);
        if (contentCache != null) {
            // The function's result must be an S3Content, or the cast throws ClassCastException.
            // It runs under the content cache lock, only for locations not yet cached.
            return contentCache.get(location, l -> (S3Content) function.apply(resolve(l)));
        }
        return function.apply(resolve(location));
    }

    private S3ContentBuilder resolve(S3Location location) {
        // With ADAPTIVE_V2, each bucket gets its own client and so its own retry state. Every
        // other mode shares one client across all buckets.
        final String cacheKey = config.getRetryMode() == RetryMode.ADAPTIVE_V2 ? location.bucket() : "__singleton__";
        // Caffeine creates at most one client per key, even under concurrent calls.
        S3AsyncClient client = clients.get(cacheKey, key -> {
            awsLog.info("Creating S3AsyncClient('{}'), retryMode: [{}], maxConcurrency: [{}], httpClient: [crt]",
                    key, config.getRetryMode(), config.getMaxConcurrency());
            var xclient = createClient();
            xclient.serviceClientConfiguration().overrideConfiguration().retryPolicy().ifPresent(rp -> {
                awsLog.info("S3AsyncClient('{}') retryMode: [{}], retryPolicy: [{}], httpClient: [crt]",
                        key, rp.retryMode(), rp);
            });
            return xclient;
        });
        // Every content builder receives this cache's settings, not per-call ones.
        return S3ContentBuilder.create(client, location)
                .setCredentialsProvider(config.getCredentialsProvider())
                .setChannelWrapper(config.getChannelWrapper())
                .setCapacity(config.getCapacity())
                .setChunkSize(config.getChunkSize())
                .setEnabled(config.isEnabled())
                .setCache(config.getCache())
                .setTransform(config.getTransform());
    }

    public interface ClientFunction extends Function<S3ContentBuilder, MutableReadAheadable> {
        @Override
        MutableReadAheadable apply(S3ContentBuilder s3ContentBuilder);
    }

    @Override
    public void close() {
        // Closes only the clients. Failures are logged, not thrown, and cached contents are left
        // as they are.
        clients.asMap().values().forEach(v -> IoUtils.closeQuietlyV2(v, LOG));
    }

    public static class Builder extends ClientBuilderBase<S3ClientCache.Builder> {
        private final Region region;
        private URI endpoint;
        private boolean forcePathStyle;
        /**
         * -1 means unbounded, 0 retains nothing, and n keeps the n most recently used. Values
         * below -1 fail in build() with IllegalArgumentException.
         */
        private int contentCacheSize = -1; // default: unbounded cache
        private EvictionListener evictionListener;
        private RetryMode retryMode = RetryMode.STANDARD;
        private int maxConcurrency = 0; //'0' = default of crt client
        private Duration connectionTimeout;
        private Integer maxAttempts;

        protected Builder(Region region) {
            this.region = region;
        }

        public static Builder create(Region region) {
            return new Builder(region);
        }

        public Region getRegion() {
            return region;
        }

        public Builder setEndpoint(URI endpoint) {
            this.endpoint = endpoint;
            return this;
        }

        public URI getEndpoint() {
            return endpoint;
        }

        public Builder setForcePathStyle(boolean forcePathStyle) {
            this.forcePathStyle = forcePathStyle;
            return this;
        }

        public boolean isForcePathStyle() {
            return forcePathStyle;
        }

        /**
         * Sets the maximum entries count for the cache.
         * 0: do not use a cache and do not hold references to created channels.
         * -1: unbounded
         * n: bounded
         *
         * @param maxentries max number of entries, -1 for unbounded or 0 for disabled
         * @return this builder
         */
        public Builder setContentCacheSize(int maxentries) {
            this.contentCacheSize = maxentries;
            return this;
        }

        public int getContentCacheSize() {
            return contentCacheSize;
        }

        public Builder setEvictionListener(EvictionListener evictionListener) {
            this.evictionListener = evictionListener;
            return this;
        }

        public EvictionListener getEvictionListener() {
            return evictionListener;
        }

        public Builder setRetryMode(RetryMode retryMode) {
            Preconditions.checkNotNull(retryMode);
            this.retryMode = retryMode;
            return this;
        }

        public RetryMode getRetryMode() {
            return retryMode;
        }

        public int getMaxConcurrency() {
            return maxConcurrency;
        }

        public Builder setMaxConcurrency(int maxConcurrency) {
            this.maxConcurrency = maxConcurrency;
            return this;
        }

        public Duration getConnectionTimeout() {
            return connectionTimeout;
        }

        /**
         * Sets the time to wait when acquiring an available connection from the HTTP client.
         *
         * @param connectionTimeout Connection timeout value override.
         * @return Returns a reference to this object so that method calls can be chained together.
         */
        public Builder setConnectionTimeout(Duration connectionTimeout) {
            this.connectionTimeout = connectionTimeout;
            return this;
        }

        public Integer getMaxAttempts() {
            return maxAttempts;
        }

        public Builder setMaxAttempts(Integer maxAttempts) {
            this.maxAttempts = maxAttempts;
            return this;
        }

        /**
         * Full copy, including the base settings. Region goes through the constructor because it
         * is final.
         */
        public Builder copy() {
            return copyInto(new Builder(this.region))
                    .setEndpoint(this.endpoint)
                    .setForcePathStyle(this.forcePathStyle)
                    .setContentCacheSize(this.contentCacheSize)
                    .setEvictionListener(this.evictionListener)
                    .setRetryMode(this.retryMode)
                    .setMaxConcurrency(this.maxConcurrency)
                    .setConnectionTimeout(this.connectionTimeout)
                    .setMaxAttempts(this.maxAttempts);
        }

        public S3ClientCache build() {
            return new S3ClientCache(this);
        }
    }

    /**
     * Called on the thread whose insertion caused the eviction, while the content cache lock is
     * held. By then the content's shared chunk cache has already been cleared.
     */
    public interface EvictionListener {

        /**
         * The content for the given object id has been evicted from the cache.
         *
         * @param location         the s3 content identifier
         * @param mutableReadAheadable the content
         */
        void onEviction(S3Location location, MutableReadAheadable mutableReadAheadable);
    }

    /**
     * Access-ordered content cache, optionally bounded in size.
     */
    private static class ContentCache {
        private final Map<S3Location, S3Content> entries;

        private ContentCache(Map<S3Location, S3Content> entries) {
            this.entries = entries;
        }

        static ContentCache create(int maxSize, EvictionListener evictionListener) {
            final Map<S3Location, S3Content> entries;
            //maxSize: 0: disabled, -1: unbounded, n: bounded
            entries = new LinkedHashMap<>(16, 0.75f, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<S3Location, S3Content> eldest) {
                    //if maxSize is -1: no bounds
                    boolean remove = (maxSize != -1) && size() > maxSize;
                    if (remove) {
                        awsLog.info("Evicting content for objectId [{}] from content cache[maxSize: {}]", eldest.getKey(), maxSize);
                        if (eldest.getValue() instanceof S3Content) {
                            S3Content content = eldest.getValue();
                            // Cleared before the listener runs, so listeners see emptied content.
                            ChunkCache cache = content.getSharedCache();
                            // clear the shared cache on eviction
                            if (cache != null) {
                                cache.clear();
                            }
                        }
                        if (evictionListener != null) {
                            evictionListener.onEviction(eldest.getKey(), eldest.getValue());
                        }
                    }
                    return remove;
                }
            };
            return new ContentCache(entries);
        }

        /**
         * Synchronized because access order mutates the map even on hits. The getter runs inside
         * the lock and must not touch this cache. A null from the getter stores nothing and
         * returns null.
         */
        public synchronized MutableReadAheadable get(S3Location objectId, Function<S3Location, S3Content> getter) {
            return this.entries.computeIfAbsent(objectId, getter);
        }
    }

}
