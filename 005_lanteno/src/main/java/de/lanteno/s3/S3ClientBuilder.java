/*
 * Mutable fluent settings for S3ClientCache: region, endpoint, content-cache size, retry mode and
 * CRT HTTP client limits, plus credentials, channel factory, cache and chunk sizes and extension
 * from BaseBuilder. build() hands this builder to S3ClientCache, which takes its own copy, so
 * changing the builder later does not affect a cache that is already built.
 */
package de.lanteno.s3;

import com.google.common.base.Preconditions;

import java.net.URI;
import java.time.Duration;

import software.amazon.awssdk.core.retry.RetryMode;
import software.amazon.awssdk.regions.Region;

@SuppressWarnings("unchecked")
public class S3ClientBuilder extends BaseBuilder<S3ClientBuilder> {

    private final Region region;
    private URI endpointUri;

    /**
     * Content-cache size: a negative value (the default is -1) means unbounded, 0 disables the
     * cache, and a positive value caps the number of entries.
     */
    int maxEntries = -1;

    /**
     * With ADAPTIVE_V2, S3ClientCache keeps one client per bucket; every other mode shares a
     * single client.
     */
    RetryMode retryMode = RetryMode.STANDARD;
    /**
     * 0 leaves the CRT client's default concurrency in place.
     */
    private int maxConcurrency = 0;
    /**
     * Null leaves the connection acquisition timeout at the HTTP client default.
     */
    private Duration acquireTimeout;

    private Integer limit;

    protected S3ClientBuilder(Region region) {
        this.region = region;
    }

    public static S3ClientBuilder create(Region region) {
        return new S3ClientBuilder(region);
    }

    public Region getRegion() {
        return region;
    }

    public S3ClientBuilder setEndpointUri(URI endpointUri) {
        this.endpointUri = endpointUri;
        return this;
    }

    public URI getEndpointUri() {
        return endpointUri;
    }

    public S3ClientBuilder setMaxEntries(int maxEntries) {
        this.maxEntries = maxEntries;
        return this;
    }

    public int getMaxEntries() {
        return maxEntries;
    }

    public S3ClientBuilder setRetryMode(RetryMode retryMode) {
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

    public S3ClientBuilder setMaxConcurrency(int maxConcurrency) {
        this.maxConcurrency = maxConcurrency;
        return this;
    }

    public Duration getAcquireTimeout() {
        return acquireTimeout;
    }

    public S3ClientBuilder setAcquireTimeout(Duration acquireTimeout) {
        this.acquireTimeout = acquireTimeout;
        return this;
    }

    public Integer getLimit() {
        return limit;
    }

    public S3ClientBuilder setLimit(Integer limit) {
        this.limit = limit;
        return this;
    }

    /**
     * Copies this class's fields first and then the inherited ones through copyInto. The region is
     * fixed when the builder is constructed.
     */
    public S3ClientBuilder copy() {
        return copyInto(new S3ClientBuilder(region).setEndpointUri(endpointUri).setMaxEntries(maxEntries)
            .setRetryMode(retryMode).setMaxConcurrency(maxConcurrency).setAcquireTimeout(acquireTimeout)
            .setLimit(limit));
    }

    public S3ClientCache build() {
        return new S3ClientCache(this);
    }
}
