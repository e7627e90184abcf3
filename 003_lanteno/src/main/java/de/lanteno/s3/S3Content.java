/*
 * Represents one S3 object as read-only content. Size, last-modified time and MIME type come from
 * a single HEAD request, made on first need and kept for the object's life. Reads go through
 * S3ContentChannel instances that issue ranged GET requests. Every channel receives the same
 * client, location, region override, credentials, transfer counter and limits, so request and byte
 * totals add up across all channels of one object and its views. The read-ahead policy is fixed on
 * the base object; S3ContentView wraps it to carry its own policy while sharing the cached
 * metadata and counters.
 */
package de.lanteno.s3;

import com.google.common.base.Throwables;

import de.lanteno.content.ChannelDecorator;
import de.lanteno.content.MimeType;
import de.lanteno.content.OutputSink;
import de.lanteno.content.Path2;
import de.lanteno.g.cache.ChunkCache;
import de.lanteno.g.cache.MutableReadAheadable;
import de.lanteno.content.cache.ReadAheadPolicy;
import de.lanteno.g.cache.ReadAheadable;

import java.io.IOException;
import java.io.UncheckedIOException;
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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.s3.S3AsyncClient;
import software.amazon.awssdk.services.s3.model.HeadObjectRequest;
import software.amazon.awssdk.services.s3.model.HeadObjectResponse;

class S3Content implements MutableReadAheadable {

    /**
     * MIME type that S3ObjectInfo and S3Volume compare against to recognise directory entries.
     */
    static MimeType DIRECTORY_CONTENT_TYPE = MimeType.createFromCategory(MimeType.Category.APPLICATION, "x-directory");

    private static final Logger LOGGER = LoggerFactory.getLogger(S3Content.class);

    private final S3AsyncClient client;
    private final S3Location location;
    private final AwsCredentialsProvider credentialsProvider;
    private final ChannelDecorator.Factory filterFactory;
    /**
     * Byte capacity for a chunk cache; zero or less makes createSharedCache return null, so
     * channels then receive a null chunk cache.
     */
    private final long sharedCacheSize;
    private final int cacheBlocks;
    /**
     * One cache for all channels of this object; null when sharing is off or the size is not
     * positive, in which case newChannel creates a cache per channel.
     */
    private final ChunkCache sharedCache;
    private final TransferLimits transferLimits;
    private final TransferCounter counter;

    private final S3Support.RegionEndpointProvider regionContext;

    /**
     * HEAD result, fetched under the instance lock and reused by getSize, getLastModified and
     * getMimeType; it is never cleared once set.
     */
    private HeadObjectResponse headResponse;

    private final ReadAheadPolicy readAheadPolicy;

    /**
     * Resolved MIME type, computed once by getMimeType.
     */
    private MimeType contentType;

    S3Content(S3AsyncClient client,
              S3Location location,
              Region region,
              AwsCredentialsProvider credentialsProvider,
              ChannelDecorator.Factory filterFactory,
              long sharedCacheSize, int cacheBlocks,
              boolean useSharedCache,
              ReadAheadPolicy readAheadPolicy,
              TransferLimits transferLimits) {
        this.client = client;
        this.location = location;
        this.credentialsProvider = credentialsProvider;
        this.filterFactory = filterFactory != null ? filterFactory : ChannelDecorator::defaultFilter;
        this.sharedCacheSize = sharedCacheSize;
        this.cacheBlocks = cacheBlocks;
        // Built here so every channel sees the same cache; it can still be null if sharedCacheSize
        // is not positive, and the log then reports it as not available.
        this.sharedCache = useSharedCache ? createSharedCache() : null;
        this.readAheadPolicy = readAheadPolicy;
        // Null limits mean no caps, because unlimited() sets both limits to -1.
        this.transferLimits = transferLimits != null ? transferLimits : TransferLimits.unlimited();
        this.counter = new TransferCounter();
        // Without a region, no endpoint override is applied to requests.
        this.regionContext = region != null ? new S3Support.RegionEndpointProvider(region) : null;
        LOGGER.info("Creating S3Content for {}{}, credentials {}, requestLimit: {}, transferLimit: {}, sharedReadAheadCache: {}",
                location,
                region != null ? " in region " + region.id() : "",
                credentialsProvider == null ? "not overridden" : "overridden",
                this.transferLimits.getRequestLimit(),
                this.transferLimits.getTransferLimit(),
                sharedCache != null ? sharedCache.toString() : "not available");
    }

    ChunkCache getSharedCache() {
        return this.sharedCache;
    }

    @Override
    public ReadAheadPolicy getPolicy() {
        return this.readAheadPolicy;
    }

    @Override
    public MutableReadAheadable setPolicy(ReadAheadPolicy readAheadPolicy) {
        // The policy of this object is fixed; use reset() or resetInPlace() to get a view that
        // carries its own policy.
        throw new UnsupportedOperationException("Create a copy of the content to set a read-ahead policy");
    }

    @Override
    public MutableReadAheadable resetInPlace() {
        // Every call returns a new view, which uses this object's policy until setPolicy is called
        // on it.
        return new S3ContentView(this);
    }

    @Override
    public InputStream openStream() {
        return Channels.newInputStream(this.openChannel2());
    }

    public SeekableByteChannel openChannel2() {
        return newChannel(this);
    }

    /**
     * Synchronized, so channel creation on this object is serialized. The content argument is this
     * object or one of its views, and the channel reads its read-ahead policy from it, so a view's
     * own policy governs the channels that view opens.
     */
    private synchronized SeekableByteChannel newChannel(MutableReadAheadable content) {
        LOGGER.debug("Building new input channel for [{}]", this.location);
        // Without a shared cache, each channel gets a fresh private cache, or null if the size is
        // not positive; the false flag passed below makes the channel clear that cache on close.
        ChunkCache cache = this.sharedCache != null ? this.sharedCache : createSharedCache();
        // The filter factory's function wraps the raw S3 channel and the result is cast back, so
        // the filter must return a SeekableByteChannel or a ClassCastException follows.
        SeekableByteChannel seekableByteChannel = (SeekableByteChannel) filterFactory.createChannelFilter()
                .apply(new S3ContentChannel(content,
                        this.location,
                        cache,
                        this.sharedCache != null,
                        this.counter,
                        this.transferLimits,
                        this.client,
                        this.regionContext,
                        this.credentialsProvider));
        LOGGER.info("[{}] opened, cache: [{}], sharedCache: [{}]", this, cache, this.sharedCache != null);
        return seekableByteChannel;
    }

    @Override
    public Date getLastModified() {
        return Date.from(fetchHeadObject().lastModified());
    }

    @Override
    public long getSize() {
        return fetchHeadObject().contentLength();
    }

    private synchronized HeadObjectResponse fetchHeadObject() {
        if (this.headResponse == null) {
            // A failed request leaves headResponse null, so the next call tries again.
            try {
                LOGGER.debug("Executing head-object request on s3 object [{}]", this.location);
                // Limits are checked before sending; an exceeded limit throws
                // IllegalStateException and no request goes out.
                this.transferLimits.checkLimits(this.counter.getRequestCount(), this.counter.getTransferredBytes());
                this.headResponse = this.client.headObject(
                        S3Support.applyOverrides(HeadObjectRequest.builder().bucket(this.location.bucket()).key(this.location.key()),
                                       this.regionContext,
                                       this.credentialsProvider)
                                .build())
                        .join();
                // Counts one request; a HEAD request moves no body, so no bytes are added.
                this.counter.addRequests(1);
            } catch (CompletionException ex) {
                if (ex.getCause() instanceof IOException io) {
                    throw new UncheckedIOException(io);
                }
                Throwables.throwIfUnchecked(ex.getCause());
                throw ex;
            }
        }
        return this.headResponse;
    }

    @Override
    public synchronized MimeType getMimeType() {
        // The HEAD request runs here even when the file extension already yields a type, because
        // the reported type is needed for the mismatch check.
        if (this.contentType == null) {
            MimeType guessed = MimeType.guessFromFileName(Path2.of(this.location.key()).getFileName());
            MimeType reported = MimeType.parse(fetchHeadObject().contentType());
            if (!Objects.equals(guessed, reported)) {
                LOGGER.info("Content type reported by s3 [{}] does not match the type guessed from the file extension [{}] for {}",
                        reported, guessed, this.location);
            }
            // The extension-based guess wins over the type S3 reports, which is used only when the
            // file name gives no guess. A key whose extension is known keeps that type even when
            // S3 reports another; the mismatch is only logged.
            this.contentType = guessed != null ? guessed : reported;
        }
        return this.contentType;
    }

    @Override
    public URI getUri() {
        return this.location.toUri();
    }

    @Override
    public URL toUrl(String... queryParams) {
        return null;
    }

    @Override
    public <T> T adapt(Class<T> type) {
        return null;
    }

    @Override
    public OutputStream openStream(OutputSink.OpenOption... options) {
        throw new UnsupportedOperationException("outputStream not supported");
    }

    @Override
    public WritableByteChannel openChannel(OutputSink.OpenOption... options) {
        throw new UnsupportedOperationException("outputChannel not supported");
    }

    @Override
    public String toString() {
        return getUri().toString();
    }

    private ChunkCache createSharedCache() {
        // Returns null when sharedCacheSize is zero or negative, so callers must accept a missing
        // cache.
        return sharedCacheSize > 0 ? ChunkCache.create(sharedCacheSize, cacheBlocks) : null;
    }

    @Override
    public ReadableByteChannel openChannel() {
        return openChannel2();
    }

    @Override
    public ReadAheadable reset() {
        // reset() on the base object yields a view that shares its state.
        return resetInPlace();
    }

    @Override
    public ReadAheadable withPolicy(ReadAheadPolicy readAheadPolicy) {
        return setPolicy(readAheadPolicy);
    }

    /**
     * View over one S3Content that shares its metadata, counter and caches but holds its own
     * read-ahead policy; metadata, URI and write calls are passed to the base unchanged.
     */
    static class S3ContentView implements MutableReadAheadable, ReadAheadable {

        private final S3Content content;
        /**
         * Volatile, so a policy set on one thread is seen by channels that read it on another; it
         * stays null until setPolicy is called, and the base policy then applies.
         */
        private volatile ReadAheadPolicy readAheadPolicy;

        private S3ContentView(S3Content content) {
            this.content = content;
        }

        @Override
        public Date getLastModified() {
            return this.content.getLastModified();
        }

        @Override
        public long getSize() {
            return this.content.getSize();
        }

        @Override
        public MimeType getMimeType() {
            return this.content.getMimeType();
        }

        @Override
        public URI getUri() {
            return this.content.getUri();
        }

        @Override
        public URL toUrl(String... queryParams) {
            return this.content.toUrl(queryParams);
        }

        @Override
        public ReadAheadPolicy getPolicy() {
            return this.readAheadPolicy != null ? this.readAheadPolicy : this.content.getPolicy();
        }

        @Override
        public MutableReadAheadable setPolicy(ReadAheadPolicy readAheadPolicy) {
            this.readAheadPolicy = readAheadPolicy;
            // Returns the same view so calls can be chained; the base object's policy is not
            // touched.
            return this;
        }

        @Override
        public MutableReadAheadable resetInPlace() {
            // Views cannot be copied, so reset() on a view always throws.
            throw new UnsupportedOperationException("Cannot create a copy from a copy");
        }

        @Override
        public InputStream openStream() {
            // Passes the view rather than the base, so the new channel reads this view's policy.
            return Channels.newInputStream(this.content.newChannel(this));
        }

        @Override
        public ReadableByteChannel openChannel() {
            return this.content.newChannel(this);
        }

        @Override
        public <T> T adapt(Class<T> type) {
            return this.content.adapt(type);
        }

        @Override
        public OutputStream openStream(OutputSink.OpenOption... options) {
            return this.content.openStream(options);
        }

        @Override
        public WritableByteChannel openChannel(OutputSink.OpenOption... options) {
            return this.content.openChannel(options);
        }

        @Override
        public String toString() {
            return this.content.toString();
        }

        @Override
        public ReadAheadable reset() {
            return resetInPlace();
        }

        @Override
        public ReadAheadable withPolicy(ReadAheadPolicy readAheadPolicy) {
            return setPolicy(readAheadPolicy);
        }
    }
}
