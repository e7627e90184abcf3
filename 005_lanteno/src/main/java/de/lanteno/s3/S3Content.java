/*
 * Represents one S3 object as read-only content. Length, modification time and media type come
 * from a single head-object request, made lazily on first use and then kept. Each read opens a
 * fresh ranged input channel wrapped by the configured channel filter. All channels built from one
 * instance share its transfer counters and request limits, so the limits bound the total requests
 * and bytes for this object rather than each channel separately. Write operations throw
 * UnsupportedOperationException.
 */
package de.lanteno.s3;

import com.google.common.base.Throwables;

import de.lanteno.vfs.AccessOption;
import de.lanteno.vfs.ChannelFactory;
import de.lanteno.vfs.ChannelFactoryResolver;
import de.lanteno.vfs.Content;
import de.lanteno.vfs.Digest;
import de.lanteno.vfs.FilePath;
import de.lanteno.vfs.MediaCategory;
import de.lanteno.readahead.BufferCache;
import de.lanteno.readahead.CachedReader;
import de.lanteno.readahead.CachedSource;
import de.lanteno.readahead.ReadSizePolicy;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URL;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.SeekableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.util.Date;
import java.util.Objects;
import java.util.concurrent.CompletionException;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.s3.S3AsyncClient;
import software.amazon.awssdk.services.s3.model.HeadObjectRequest;
import software.amazon.awssdk.services.s3.model.HeadObjectResponse;

/**
 * S3 content.
 * 
 */
class S3Content implements CachedReader, Content {

  /**
   * Media type that marks an object as a directory placeholder; the volume's isFile and
   * isDirectory checks compare against it.
   */
  static Digest directoryContentType = Digest.of(MediaCategory.APPLICATION, "x-directory");

  private static final Logger log = LoggerFactory.getLogger(S3Content.class);

  /** S3 object meta data. */
  private HeadObjectResponse headResponse;
  private final S3AsyncClient s3Client;
  private final S3Location location;
  private final AwsCredentialsProvider credentials;
  private final ChannelFactoryResolver channelFilterFactory;
  private final BufferCache readAhead;
  private final RequestLimits limits;
  /**
   * Volatile so that a policy set through setPolicy is seen by threads reading it without locking.
   */
  private volatile ReadSizePolicy readSizePolicy;
  /**
   * One counter set per content object, passed to every channel it builds.
   */
  private final TransferCounters counters;
  private final RegionEndpointProvider regionConfig;
  private Digest contentType;

  S3Content(S3AsyncClient s3Client, S3Location location, Region region, AwsCredentialsProvider credentials, 
      ChannelFactoryResolver filterFactory, long readAheadSize, int readAheadChunk, RequestLimits limits) {
    this.s3Client = s3Client;
    this.location = location;
    this.credentials = credentials;
    // Without a resolver the default filter from ChannelFactory is used, so buildChannel can
    // always apply a filter.
    channelFilterFactory = filterFactory != null ? filterFactory : ChannelFactory::defaultChannelFilter;
    // A read-ahead size of zero or less disables the cache, and getCache then returns null.
    this.readAhead = readAheadSize > 0 ? BufferCache.create(readAheadSize, readAheadChunk) : null;
    this.limits = limits != null ? limits : RequestLimits.defaults();
    this.counters = new TransferCounters();
    // Null when no region is given, and passed on as null to the request overrides.
    regionConfig = region != null ? new RegionEndpointProvider(region) : null;
    
    log.info("Creating S3Content for {}{}, credentials {}, requestLimit: {}, transferLimit: {}, readAheadCache: {}",
        location, region != null ? " in region " + region.id() : "",
        credentials == null ? "not overridden" : "overridden",
        this.limits.requestLimit(),
        this.limits.transferLimit(),
        readAhead != null ? readAhead.toString() : "not available");
  }

  @Override
  public BufferCache getCache() {
    return readAhead;
  }

  @Override
  public ReadSizePolicy getPolicy() {
    return readSizePolicy;
  }

  @Override
  public CachedReader setPolicy(ReadSizePolicy readSizePolicy) {
    this.readSizePolicy = readSizePolicy;
    return this;
  }

  @Override
  public CachedReader toReader() {
    return new S3ContentReader(this);
  }

  @Override
  public InputStream openInputStream() {
    return Channels.newInputStream(newChannel());
  }

  public SeekableByteChannel newChannel() {
    return buildChannel(this);
  }

  /**
   * Synchronized, so channel construction and filter creation don't interleave; the caller
   * receives the filter's result, not the raw S3 channel.
   */
  private synchronized SeekableByteChannel buildChannel(CachedReader source) {
    log.debug("Building new input channel for [{}]", location);
    var channel =
        new S3InputChannel(source, location, counters, limits, s3Client, regionConfig, credentials);
    return channelFilterFactory.createChannelFilter().apply(channel);
  }

  @Override
  public Date getLastModified() {
    return Date.from(fetchHeadResponse().lastModified());
  }

  @Override
  public long getContentLength() {
    return fetchHeadResponse().contentLength();
  }

  // IOExceptions from the request are rethrown undeclared
  @SneakyThrows
  private synchronized HeadObjectResponse fetchHeadResponse() {
    // Only the first call sends the request, and the method is synchronized, so concurrent callers
    // wait and then share the cached response. A failed request leaves the field null, so the next
    // call tries again.
    if (headResponse == null) {
      try {
        log.debug("Executing head-object request on s3 object [{}]", location);
        // Checked before the request so an exhausted limit stops it; the request counter is only
        // raised after join returns successfully.
        limits.checkLimits(counters.getRequests(), counters.getBytes());
        // join blocks until the async head request finishes and wraps failures in
        // CompletionException.
        headResponse = s3Client.headObject(S3Utils.applyOverrides(HeadObjectRequest.builder()
            .bucket(location.bucket())
            .key(location.key()), regionConfig, credentials).build()).join();
        counters.addRequests(1);
      }
      catch (CompletionException e) {
        // Unwraps the cause: an IOException or unchecked cause is rethrown as itself, and any
        // other cause leaves the CompletionException to propagate.
        Throwables.throwIfInstanceOf(e.getCause(), IOException.class);
        Throwables.throwIfUnchecked(e.getCause());
        throw e;
      }
    }
    return headResponse;
  }

  @Override
  public synchronized Digest getContentType() {
    if (contentType == null) {
      Digest mediaTypeFromExtension = Digest.of(FilePath.extensionOf(location.key()).mimeType());
      // The head request is always made on the first call, even when the extension already gives a
      // type.
      Digest mediaTypeFromS3 = Digest.parse(fetchHeadResponse().contentType());
      if (!Objects.equals(mediaTypeFromExtension, mediaTypeFromS3)) {
        log.info("Content type reported by s3 [{}] does not match the type guessed from the file extension [{}] for {}",
            mediaTypeFromS3, mediaTypeFromExtension, location);
      }
      // The extension-derived type wins when present, and the S3 type is only the fallback. An
      // object whose stored type differs from its extension's type keeps the extension's type; the
      // mismatch is only logged.
      contentType = mediaTypeFromExtension != null ? mediaTypeFromExtension : mediaTypeFromS3;
    }
    return contentType;
  }

  @Override
  public URI getUri() {
    return location.toUri();
  }

  @Override
  public URL toUrl(String... names) {
    return null;
  }

  @Override
  public <T> T getMetaData(Class<T> typeToken) {
    return null;
  }

  @Override
  public OutputStream openOutputStream(AccessOption... options) {
    throw new UnsupportedOperationException("outputStream not supported");
  }

  @Override
  public WritableByteChannel openWriteChannel(AccessOption... options) {
    throw new UnsupportedOperationException("outputChannel not supported");
  }

  @Override
  public String toString() {
    return getUri().toString();
  }

  @Override
  public ReadableByteChannel openReadChannel() {
    return newChannel();
  }

  @Override
  public CachedSource toStream() {
    return toReader();
  }

  @Override
  public CachedSource withPolicy(ReadSizePolicy policy) {
    // Changes this instance's policy rather than a copy's, and returns this content.
    return setPolicy(policy);
  }

}
