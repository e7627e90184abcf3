/*
 * Feeds a PositionedChannel with byte ranges of one S3 object. Each requestPublisher call turns
 * the current position and a requested size into a ranged GET, counts it in the shared transfer
 * counter and moves the position forward before the response arrives. Size and read-ahead policy
 * are read from the owning content, so its HEAD-based size and any view-specific policy apply. On
 * close, a cache private to this channel is cleared while a shared one is left intact.
 */
package de.lanteno.s3;

import de.lanteno.content.ByteUnit;
import de.lanteno.g.cache.ChunkCache;
import de.lanteno.g.cache.MutableReadAheadable;
import de.lanteno.g.cache.PositionedChannel;
import de.lanteno.content.cache.ReadAheadPolicy;

import java.nio.ByteBuffer;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;

import org.reactivestreams.Publisher;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import software.amazon.awssdk.core.async.AsyncResponseTransformer;
import software.amazon.awssdk.core.async.ResponsePublisher;
import software.amazon.awssdk.services.s3.S3AsyncClient;
import software.amazon.awssdk.services.s3.model.GetObjectRequest;
import software.amazon.awssdk.services.s3.model.GetObjectResponse;

class S3ContentChannel extends PositionedChannel {

    private static final Logger LOGGER = LoggerFactory.getLogger(S3ContentChannel.class);

    private final MutableReadAheadable content;
    private final S3Location location;
    /**
     * Chunk cache handed to the base class; it may be null.
     */
    private final ChunkCache blockSettings;
    /**
     * True when blockSettings is shared with other channels of the same content, which stops close
     * from clearing it.
     */
    private final boolean sharedCache;

    private final TransferCounter transferCounter;
    private final TransferLimits limits;
    private final S3AsyncClient client;

    /**
     * Region endpoint override applied to each request; it may be null.
     */
    private final S3Support.RegionEndpointProvider cache;
    private final AwsCredentialsProvider credentialsProvider;

    S3ContentChannel(MutableReadAheadable content,
                     S3Location location,
                     ChunkCache blockSettings,
                     boolean sharedCache,
                     TransferCounter transferCounter,
                     TransferLimits limits, S3AsyncClient client,
                     S3Support.RegionEndpointProvider cache,
                     AwsCredentialsProvider credentialsProvider) {
        this.content = content;
        this.location = location;
        this.blockSettings = blockSettings;
        this.sharedCache = sharedCache;
        this.transferCounter = transferCounter;
        this.limits = limits;
        this.client = client;
        this.cache = cache;
        this.credentialsProvider = credentialsProvider;
    }

    @Override
    public ChunkCache getChunkCache() {
        return this.blockSettings;
    }

    @Override
    public ReadAheadPolicy getReadAheadPolicy() {
        return this.content.getPolicy();
    }

    @Override
    public CompletableFuture<Publisher<ByteBuffer>> requestPublisher(int expectedSize) {
        ensureOpen();
        long start = this.position();
        // At or past the end, no request is made and null is returned, so callers must treat null
        // as the end of data.
        if (start >= this.size()) {
            return null;
        }
        // Inclusive end of the HTTP range, clipped to the object size. With position 100,
        // expectedSize 50 and size 120, end is min(150, 120) - 1 = 119, giving the header
        // bytes=100-119, a count of 20 bytes and a next position of 120.
        long end = Math.min(start + expectedSize, this.size()) - 1;
        // The check uses totals from before this request is counted, so a total can end up one
        // request beyond its limit; only the call after that fails with IllegalStateException.
        this.limits.checkLimits(this.transferCounter.getRequestCount(), this.transferCounter.getTransferredBytes());
        GetObjectRequest request = S3Support.applyOverrides(GetObjectRequest.builder()
                        .bucket(this.location.bucket())
                        .key(this.location.key())
                        .range("bytes=" + start + "-" + end),
                this.cache,
                this.credentialsProvider)
                .build();
       long byteCount = end - start + 1L;
        // Bytes are counted when the request is issued, from the range size, not from what the
        // response delivers.
        this.transferCounter.addRequests(1);
        this.transferCounter.addBytes(byteCount);
        LOGGER.debug("Reading [{}] bytes from position [{}]", ByteUnit.forBytes(byteCount).format(byteCount, 5), start);
        CompletableFuture<ResponsePublisher<GetObjectResponse>> result = this.client.getObject(request,AsyncResponseTransformer.toPublisher());
        long requestPosition = position() + (end - start) + 1L;
        LOGGER.debug("Setting position for next read to [{}]", requestPosition);
        // The position moves at once, before the response arrives, so a further call asks for the
        // following range.
        position(requestPosition);
        // widens the response publisher to the declared publisher type
        return result.thenApply(Function.identity());
    }

    @Override
    public long size() {
        return this.content.getSize();
    }

    @Override
    public void close() {
        super.close();
        if (this.blockSettings != null) {
            if (!this.sharedCache) {
                this.blockSettings.clear();
            }
        }
    }
}
