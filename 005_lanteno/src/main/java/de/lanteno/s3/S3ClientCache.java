/*
 * Creates and caches S3AsyncClients, and optionally Content per S3 location, from a copy of an
 * S3ClientBuilder. getContent turns a location into an S3ContentBuilder carrying a shared client
 * and the configured factory, cache and chunk settings. A ClientResolver then builds the Content,
 * which is stored in a ContentCache when one is enabled. Clients are created lazily on first use,
 * either one shared client or one per bucket depending on the retry mode, and close() closes each
 * client created.
 */
package de.lanteno.s3;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.google.common.base.Preconditions;

import de.lanteno.io.Content;

import java.io.Closeable;
import java.net.URI;

import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import software.amazon.awssdk.core.client.config.ClientOverrideConfiguration;
import software.amazon.awssdk.core.retry.RetryMode;
import software.amazon.awssdk.http.crt.AwsCrtAsyncHttpClient;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.s3.S3AsyncClient;
import software.amazon.awssdk.services.s3.S3AsyncClientBuilder;
import software.amazon.awssdk.utils.IoUtils;

public class S3ClientCache implements Closeable {

    private static final software.amazon.awssdk.utils.Logger sdkLog = software.amazon.awssdk.utils.Logger.loggerFor(
        S3ClientCache.class);
    /**
     * Also used by LruMap to log evictions.
     */
    static final org.slf4j.Logger log = sdkLog.logger();

    private final S3ClientBuilder config;
    /**
     * Unbounded map keyed by bucket name or by one fixed key; entries stay until close.
     */
    private final Cache<String, S3AsyncClient> clientCache;
    /**
     * Null when maxEntries is 0, in which case every getContent call builds a fresh Content.
     */
    private final ContentCache contentCache;

    S3ClientCache(S3ClientBuilder builder) {
        this.clientCache = Caffeine.newBuilder().build();
        Preconditions.checkNotNull(builder);
        // Because of this copy, later changes to the caller's builder do not reach this cache.
        S3ClientBuilder copy = builder.copy();

        if (copy.maxEntries != 0) {
            Caffeine<Object, Object> cacheBuilder = Caffeine.newBuilder();
            if (copy.getMaxEntries() > 0) {
                cacheBuilder.maximumSize(copy.getMaxEntries());
            }
            // A negative maxEntries reaches LruMap unchanged, and LruMap treats it as no limit.
            this.contentCache = ContentCache.create(copy.getMaxEntries());
        }
        else {
            this.contentCache = null;
        }
        this.config = copy;
    }

    /**
     * Builds a client on the CRT HTTP client. Concurrency, acquisition timeout, credentials and
     * endpoint are set only when configured, so SDK defaults apply otherwise.
     */
    private S3AsyncClient createClient() {
        S3AsyncClientBuilder builder = S3AsyncClient.builder().region(config.getRegion());

        AwsCrtAsyncHttpClient.Builder httpClientBuilder = AwsCrtAsyncHttpClient.builder();
        if (config.getMaxConcurrency() != 0) {
            httpClientBuilder.maxConcurrency(config.getMaxConcurrency());
        }
        if (config.getAcquireTimeout() != null) {
            httpClientBuilder.connectionAcquisitionTimeout(config.getAcquireTimeout());
        }
        builder.httpClientBuilder(httpClientBuilder);

        AwsCredentialsProvider credentialsProvider = config.getCredentialsProvider();
        if (credentialsProvider != null) {
            builder.credentialsProvider(credentialsProvider);
        }

        URI endpointOverride = config.getEndpointUri();
        if (endpointOverride != null) {
            builder.endpointOverride(endpointOverride);
        }
        // The retry strategy comes from the configured RetryMode, which is STANDARD by default.
        builder.overrideConfiguration(ClientOverrideConfiguration.builder().retryStrategy(config.retryMode).build());

        return builder.build();
    }

    public static S3ClientBuilder builder(Region region) {
        return new S3ClientBuilder(region);
    }

    public Content getContent(S3Location object) {
        // Uses S3ContentBuilder::build as the resolver.
        return getContent(object, S3ContentBuilder::build);
    }

    /**
     * Resolves a content instance for the given location. When a content cache is configured, a cached content may
     * be returned; otherwise a new one is created by the given builder.
     *
     * @param object  the S3 object to get the content for
     * @param builder creates the content from the prepared content builder
     * @return a content instance, possibly cached
     */
    public Content getContent(S3Location object, ClientResolver builder) {
        Preconditions.checkNotNull(object);
        Preconditions.checkNotNull(builder);
        if (contentCache != null) {
            // The loader runs only on a miss; a hit returns the Content built earlier without
            // creating a builder or asking for a client.
            return contentCache.getOrLoad(object, o -> builder.apply(resolveContext(o)));
        }
        return builder.apply(resolveContext(object));
    }

    private S3ContentBuilder resolveContext(S3Location location) {
        String key;
        // With ADAPTIVE_V2, reading from two buckets creates two clients; in every other mode all
        // locations share the client stored under "__singleton__".
        if (config.getRetryMode() == RetryMode.ADAPTIVE_V2) {
            key = location.getBucket();
        }
        else {
            key = "__singleton__";
        }

        // Caffeine's get computes a missing value atomically per key, so concurrent first requests
        // for one key share a single client.
        return S3ContentBuilder.of(clientCache.get(key, k -> {
            log.info("Creating S3AsyncClient('{}'), retryMode: [{}], maxConcurrency: [{}], httpClient: [crt]",
                k, config.getRetryMode(), config.getMaxConcurrency());
            S3AsyncClient c = createClient();
            // The retry policy is logged only when the built client's override configuration
            // exposes one.
            c.serviceClientConfiguration()
                .overrideConfiguration()
                .retryPolicy()
                .ifPresent(p -> {
                    log.info("S3AsyncClient('{}') retryMode: [{}], retryPolicy: [{}], httpClient: [crt]", k, p.retryMode(), p);
                });
            return c;
        }), location)
            .setCredentialsProvider(config.getCredentialsProvider())
            .setFactory(config.getFactory())
            .setCacheSize(config.getCacheSize())
            .setChunkSize(config.getChunkSize())
            .setExtension(config.getExtension());
    }

    @Override
    public void close() {
        // closeQuietlyV2 logs a failure through sdkLog instead of throwing, so one failing client
        // does not stop the others from closing.
        clientCache.asMap().values().forEach(r -> IoUtils.closeQuietlyV2(r, sdkLog));
    }
}
