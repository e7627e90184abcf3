/*
 * Reads an S3 object as a seekable channel by sending one ranged get-object request for each
 * requested block. Each block starts at the current position and is clamped to the object length.
 * The length comes from the owning reader's head data. The request and byte counters are shared
 * with that reader, so every channel draws on the same limits.
 */
package de.lanteno.s3;

import de.lanteno.vfs.ByteSize;
import de.lanteno.vfs.ByteSource;
import de.lanteno.readahead.CachedReader;
import de.lanteno.readahead.SeekableReadChannel;

import java.nio.ByteBuffer;
import java.util.concurrent.CompletableFuture;

import org.reactivestreams.Publisher;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import software.amazon.awssdk.core.async.AsyncResponseTransformer;
import software.amazon.awssdk.services.s3.S3AsyncClient;
import software.amazon.awssdk.services.s3.model.GetObjectRequest;

/**
 * Dumb s3 channel that fetches as needed.
 * 
 */
class S3InputChannel extends SeekableReadChannel {

  private static final Logger log = LoggerFactory.getLogger(S3InputChannel.class);

  private final CachedReader source;
  private final S3Location location;
  private final AwsCredentialsProvider credentials;
  private final TransferCounters counters;
  /**
   * Holds the request limits checked before each read.
   */
  private final RequestLimits readAheadCache;
  private final S3AsyncClient s3Client;
  private final RegionEndpointProvider cacheConfig;

  S3InputChannel(CachedReader source, S3Location location, TransferCounters counters, 
      RequestLimits readAheadCache, S3AsyncClient s3Client,
      RegionEndpointProvider cacheConfig, AwsCredentialsProvider credentials) {
    super();
    this.source = source;
    this.location = location;
    this.counters = counters;
    this.readAheadCache = readAheadCache;
    this.s3Client = s3Client;
    this.cacheConfig = cacheConfig;
    this.credentials = credentials;
  }

  public CachedReader getSource2() {
    return source;
  }

  @Override
  public CompletableFuture<Publisher<ByteBuffer>> requestPublisher(int size) {
    checkOpen();
    long position = position();
    // At or past the end, no request is made and null is returned instead of a future.
    if (position >= size()) {
      return null;
    }
    // The block is clamped to the remaining bytes: with length 100, position 90 and size 20,
    // readSize becomes 10, rangeEnd 99 and the header "bytes=90-99".
    int readSize = size;
    if ((position + readSize) >= size()) {
      readSize = (int) (size() - position);
    }
    long rangeEnd = position + readSize - 1;
    
    // Limits are checked against the totals before this request is counted, so a throwing check
    // prevents both the request and the counter update.
    readAheadCache.checkLimits(counters.getRequests(), counters.getBytes());

    GetObjectRequest request =
        S3Utils.applyOverrides(GetObjectRequest.builder().bucket(location.bucket())
            .key(location.key()).range("bytes=" + position + "-" + rangeEnd),
            cacheConfig, credentials).build();

    var byteRead = rangeEnd - position + 1L;
    // Counters rise when the request is sent, before it succeeds, by the clamped byte count.
    counters.addRequests(1);
    counters.addBytes(byteRead);
    
    log.debug("Reading [{}] bytes from position [{}]",
        ByteSize.of(byteRead).format(byteRead, 5), position);
    var publisher =
        s3Client.getObject(request, AsyncResponseTransformer.toPublisher());
    // The position moves to rangeEnd + 1 right away, before any data arrives, so in the example
    // the next call starts at 100 and gets null.
    long newPosition = position() + (rangeEnd - position) + 1;
    log.debug("Setting position for next read to [{}]", newPosition);
    position(newPosition);
    return publisher.thenApply(p -> p);
    
  }
 
  @Override
  public long size() {
    return source.getContentLength();
  }

  @Override
  public ByteSource getSource() {
    return getSource2();
  }

}
