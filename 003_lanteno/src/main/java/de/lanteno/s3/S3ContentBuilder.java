/*
 * Collects an S3 client, an object location and an optional region, then passes them to the
 * S3Content constructor together with settings held by ClientBuilderBase. Client and location are
 * required; the region stays null until withRegion sets it.
 */
package de.lanteno.s3;

import com.google.common.base.Preconditions;

import de.lanteno.g.cache.MutableReadAheadable;

import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.s3.S3AsyncClient;

public class S3ContentBuilder extends ClientBuilderBase<S3ContentBuilder> {

    private final S3AsyncClient client;
    private final S3Location location;
    private Region region;

    S3ContentBuilder(S3AsyncClient client, S3Location location) {
        Preconditions.checkNotNull(client);
        Preconditions.checkNotNull(location);
        this.client = client;
        this.location = location;
    }

    public static S3ContentBuilder create(S3AsyncClient client, S3Location location) {
        return new S3ContentBuilder(client, location);
    }

    /**
     * Rejects null with NullPointerException; if this is never called, contents are built with no
     * region override.
     */
    public S3ContentBuilder withRegion(Region region) {
        Preconditions.checkNotNull(region);
        this.region = region;
        return this;
    }

    public Region getRegion() {
        return region;
    }

    public S3AsyncClient getClient() {
        return client;
    }

    public S3Location getLocation() {
        return location;
    }

    /**
     * Each call builds a new S3Content. The inherited fields map, in order, to filter factory,
     * cache size, cache blocks, shared-cache flag, read-ahead policy and transfer limits.
     */
    public MutableReadAheadable build() {
        return new S3Content(this.client,
                this.location,
                this.region,
                this.credentialsProvider,
                this.channelWrapper,
                this.capacity,
                this.chunkSize,
                this.enabled,
                this.cache,
                this.transform);
    }
}
