package de.lanteno.g.cache;

import de.lanteno.content.cache.ReadAheadPolicy;
import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;
import com.google.common.base.Supplier;
import com.google.common.primitives.Ints;

import de.lanteno.content.ByteUnit;
import de.lanteno.content.PositionedChannelBase;
import de.lanteno.memory.MemoryPool;

import jakarta.annotation.Nonnull;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import lombok.SneakyThrows;

import org.reactivestreams.Publisher;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A position-based readonly channel buffering/caching chunks of at least 32 KiB,
 * reading ahead of the requested position.
 */
public class ReadAheadChannel extends PositionedChannelBase {

    /**
     * 32 KiB. Both this channel and ChunkCache.create enforce this as the lower bound for chunk
     * size.
     */
    public final static int MIN_CHUNK_SIZE = (int) ByteUnit.KIBIBYTES.toBytes(32);
    /**
     * 8 MiB. A cache miss larger than this is fetched from the wrapped channel in blocks of this
     * size.
     */
    private final static int READ_BLOCK_SIZE = (int) ByteUnit.MEBIBYTES.toBytes(8);

    final static Logger log = LoggerFactory.getLogger(ReadAheadChannel.class);

    /** Instance of the channel being wrapped by the read ahead channel */
    private final PositionedChannel channel;

    private final Supplier<ReadAheadPolicy> policySupplier;

    /** Memory pool to use as source for direct buffer allocation */
    final MemoryPool bufferPool;

    /** Currently active read-ahead policy */
    private ReadAheadPolicy policy;
    private ReadAheadPolicy.Window readAheadSize;

    /** Read Ahead cache that might back this channel */
    private final ChunkCache cache;

    /** Size of cache buffers in bytes, at least {@link #MIN_CHUNK_SIZE} */
    final int chunkSize;

    /** Pending I/O operations for this instance */
    final Set<PendingIo> pendingReads = ConcurrentHashMap.newKeySet();

    /** Thread pool used to finish closing channels in the background */
    private static final ExecutorService executor = Executors.newCachedThreadPool();

    /**
     * Constructor using the {@link ChunkCache} and {@link ReadAheadPolicy} provided by the given channel.
     *
     * @param channel The data source which is to be read ahead.
     * @param bufferPool Pool instance to use for direct allocations, that is to back the cache chunks with.
     */
    public ReadAheadChannel(PositionedChannel channel, MemoryPool bufferPool) {
        // Cache and policy are both taken from the wrapped channel. The policy is asked for again
        // on every read.
        this(channel, channel::getChunkCache, channel::getReadAheadPolicy, bufferPool);
    }

    /**
     * Read-ahead constructor.
     *
     * @param channel The data source which is to be read ahead.
     * @param cacheBuilder ChunkCache builder used to construct the read ahead cache. (see {@link ChunkCache})
     * @param policySupplier {@link ReadAheadPolicy} to use for actually determining the read ahead size.
     * @param bufferPool Pool instance to use for direct allocations, that is to back the cache chunks with.
     *
     * @see ChunkCache#create(long)
     */
    private ReadAheadChannel(PositionedChannel channel,
                             Supplier<ChunkCache> cacheBuilder,
                             Supplier<ReadAheadPolicy> policySupplier,
                             MemoryPool bufferPool) {
        Preconditions.checkNotNull(channel);
        Preconditions.checkNotNull(cacheBuilder);
        Preconditions.checkNotNull(policySupplier);
        Preconditions.checkNotNull(bufferPool);

        this.cache = cacheBuilder.get();
        Preconditions.checkNotNull(this.cache);

        // Positions are mapped to cache indices with this value, so it has to equal the cache's
        // own chunk size for lookups to line up.
        this.chunkSize = Math.max(MIN_CHUNK_SIZE, cache.getChunkSize());
        this.policySupplier = policySupplier;
        this.channel = channel;
        this.bufferPool = bufferPool;
    }

    @Override
    public int read(ByteBuffer dst) {
        int bytesRequested = dst.remaining();
        // An empty destination returns 0 without touching the cache or the position. This is
        // distinct from -1, which signals EOF.
        if (bytesRequested == 0) {
            return 0;
        }

        /*
         * EOF is pushed down to the wrapped channel by basing the requestedLength on the actual position.
         * I.e., reaching EOF on the wrapped channel should return -1 and cache chunks could contain less bytes for the tail block.
         */
        int requestedLength = refreshPolicy().computeLength(position(), bytesRequested, readAheadSize);
        // Read-ahead can only enlarge the request, never shrink it.
        int compensatedLength = Math.max(bytesRequested, requestedLength);
        // round offset to chunk
        long roundOffset = position() / chunkSize * chunkSize;
        // round the length up to whole chunks, counted from the chunk-aligned offset
        compensatedLength = (((int) (position() - roundOffset + compensatedLength) + chunkSize - 1) / chunkSize) * chunkSize;

        // Example with 32 KiB chunks, position 40000 and a length of 50000: roundOffset is 32768,
        // and the length becomes 65536, which is two whole chunks covering bytes 32768 to 98303.
        log.trace("Buffer size requested: [{}], adjusted: [{}]", requestedLength, compensatedLength);

        long pos = position();
        int totalRead = 0;
        int bytesRemaining = bytesRequested;

        // Each chunk in the list holds a reference taken for this read. The finally block releases
        // all of them, even when join() throws.
        List<RefCountedChunk> chunks = loadChunks(pos, compensatedLength);
        try {
            var it = chunks.iterator();
            int offsetInChunk = (int) (pos % chunkSize); // the read may start inside the first chunk
            while (bytesRemaining > 0 && it.hasNext()) {
                // Blocks until the chunk is filled. A failed fetch surfaces here as a
                // CompletionException.
                var b = it.next().getFuture().join()
                        .getBuffer()
                        .rewind();
                if (offsetInChunk != 0) {
                    // The absolute slice leaves b's own position unchanged.
                    b = b.slice(offsetInChunk, b.remaining() - offsetInChunk);
                    // only the first chunk is read from an offset
                    offsetInChunk = 0;
                }

                if (b.remaining() > bytesRemaining) {
                    totalRead += bytesRemaining;
                    dst.put(b.slice(b.position(), bytesRemaining));
                } else {
                    totalRead += b.remaining();
                    pos += Math.max(0, b.remaining());
                    dst.put(b);
                }

                bytesRemaining = dst.remaining();
            }
            // The position advances only by the bytes actually copied.
            position(position() + totalRead);

            // If no bytes were copied, the call reports EOF. This includes positions at or beyond
            // the channel size, for which nothing is fetched.
            return totalRead > 0 ? totalRead : -1;
        } finally {
            chunks.forEach(RefCountedChunk::release);
        }
    }


    @Override
    @SneakyThrows
    public long size() {
        return channel.size();
    }

    @Override
    public void close() {
        super.close();

        /*
         * Offload shutdown duties to separate thread:
         *
         *   - Await pending I/O operations to complete
         *   - Close the wrapped channel
         */
        executor.submit(() -> {
            try {
                var sw = Stopwatch.createStarted();
                int numPending = pendingReads.size();

                // Waits for every registered read to finish, whether it succeeded or failed. It
                // does not cancel them.
                PendingIo.awaitAll(pendingReads);

                log.info("Waited [{}] for pending I/O operations to finish, numPending: [{}]", sw, numPending);
                pendingReads.clear();
            } catch (Throwable ignored) {}

            // The wrapped channel is closed only after the pending reads that use it have
            // finished.
            channel.close();
        });
    }

    /**
     * Load chunks from the provided channel through this channel's cache.
     *
     * @param position Position from which to read the underlying data source.
     * @param length Number of bytes requested.
     * @return A list of chunks to read.
     */
    @Nonnull
    private List<RefCountedChunk> loadChunks(long position, int length) {
        List<RefCountedChunk> chunks = cache.getChunks(position, length);
        // Whole chunks are counted here, even though a tail chunk may hold fewer bytes.
        long totalLength = (long) chunks.size() * chunkSize;

        if (log.isTraceEnabled()) {
            List<RefCountedChunk> cached = cache.getChunks(position, Integer.MAX_VALUE);
            log.trace("Cache contains [{}] continuous bytes from position [{}]", cached.size() * chunkSize, position);
            cached.forEach(RefCountedChunk::release);
        }

        long channelSize = size();

        // Check for requested data to not be available and within bounds of underlying channel
        if (totalLength < length && position < channelSize) {
            List<RefCountedChunk> toRead;

            // Example: a length of 65536 gives one block of 65536 bytes, while 20 MiB gives three
            // blocks of 8 MiB.
            int numBlocks = (int) Math.ceil((float) length / READ_BLOCK_SIZE);
            int blockSize = numBlocks == 1 ? length : READ_BLOCK_SIZE;
            // Fetching resumes directly after the contiguous run already in the cache.
            long blockPosition = position + totalLength;

            log.debug("Requested data ([{}] bytes) not available from cache (cached bytes: [{}]). Reading [{}] block(s) of size [{}] bytes from position [{}]",
                    length, totalLength, numBlocks, blockSize, blockPosition);

            for (int i = 0; i < numBlocks; i++) {
                long currentPosition = blockPosition + (long) (i) * blockSize;
                // Blocks starting at or past the end of the channel are skipped.
                if (currentPosition >= channelSize) {
                    // no more data available, abort
                    break;
                }

                toRead = fetchChunks((int) (currentPosition / chunkSize), blockSize);
                toRead.forEach(c -> {
                    // Auto-remove chunk from cache on failure
                    cache.put(c);
                    c.getFuture().whenComplete((b, e) -> {
                        if (e != null) cache.remove(c.getIndex());
                    });
                });
                // The construction-time reference of each fetched chunk goes to the caller, and
                // read() releases it. The cache holds a separate reference.
                chunks.addAll(toRead);
            }

            return chunks;
        }

        log.trace("Requested data ([{}] bytes) available from cache ([{}] bytes)", length, totalLength);

        return chunks;
    }

    /**
     * Fetch <code>chunks</code> from the underlying channel.
     *
     * @param chunkPosition Index of the first chunk to read from the underlying data channel.
     * @param bytesToRead Allocation size for the reading chunk buffers.
     *
     * @return A list of chunks whose futures complete after their buffers have been filled.
     */
    private List<RefCountedChunk> fetchChunks(int chunkPosition, int bytesToRead) {
        long currentPosition;

        currentPosition = (long) chunkPosition * chunkSize;
        channel.position(currentPosition);
        // The read is clamped to the bytes left in the channel. Example: with size 100000, chunk
        // index 3 starts at 98304, so only 1696 bytes are read instead of 65536.
        int chunkedReads = Ints.checkedCast(Math.min(bytesToRead, size() - currentPosition));

        log.debug("Attempting to read from channel at index [{}], pos [{}], requestedLength: [{}]", chunkPosition, position(), bytesToRead);

        CompletableFuture<Publisher<ByteBuffer>> publisherFuture = channel.requestPublisher(chunkedReads);
        assert publisherFuture != null;

        // setup chunks and trigger back pressure
        List<RefCountedChunk> chunks = new ArrayList<>();
        // Rounds up to whole chunks. 1696 bytes need one chunk, and 65536 bytes need two.
        int numChunksToRead = (chunkedReads + chunkSize - 1) / chunkSize;
        for (int i = 0; i < numChunksToRead; i++) {
            // Chunks are created before any data arrives. Each starts with a count of 1 and an
            // incomplete future.
            chunks.add(new RefCountedChunk(chunkPosition + i, chunkSize, bufferPool));
        }

        publisherFuture
                .whenComplete((p, e) -> {
                    if (e != null) {
                        // Cancellation is not logged, but the chunks still fail with it.
                        if (!(e instanceof CancellationException)) {
                            log.warn("Error reading chunk at index [{}]", chunkPosition, e);
                        }
                        chunks.forEach(c -> c.getFuture().completeExceptionally(e));
                    } else {
                        PendingIo ioRequest = new PendingIo();
                        // Registered only once a publisher exists, so close() waits only for reads
                        // that have reached the subscribe step.
                        pendingReads.add(ioRequest);
                        LockedSubscriber.subscribe(p, new ChunkListener(this, ioRequest, chunks, chunkPosition));
                    }
                });

        return chunks;
    }

    /**
     * Update the currently used policy and ensure the {@link #readAheadSize} is consistent.
     *
     * @return The given policy instance.
     */
    private ReadAheadPolicy refreshPolicy() {
        var sp = policySupplier.get();
        Preconditions.checkNotNull(sp);
        // Compared by identity. A new policy instance, or the first call while policy is still
        // null, creates a fresh window.
        if (policy != sp) {
            applyPolicy(sp);
            log.info("Active read-ahead policy set to [{}] for channel [{}]", policy, System.identityHashCode(this));
        }
        return sp;
    }

    /**
     * Override the current policy and recalculate the {@link #readAheadSize}.
     * @param policy Configured READ policy instance to override the current one.
     */
    private void applyPolicy(ReadAheadPolicy policy) {
        this.policy = policy;
        this.readAheadSize = policy.createWindow();
    }

    /**
     * Track all pending I/O operations initiated by the given instance of the {@link ChunkListener}. This allows for all fetches to be canceled.
     *
     */
    static class PendingIo {

        private final CompletableFuture<?> future = new CompletableFuture<>();
        /**
         * Volatile because cancelPending may set it on one thread while ChunkListener.offer reads
         * it on another.
         */
        private volatile boolean cancelled;

        private PendingIo() {
        }

        boolean isDone() {
            return future.isDone();
        }

        /**
         * Only sets the flag. The future completes later, when the listener fails or finishes.
         */
        void cancel() {
            cancelled = true;
        }

        boolean isCancelled() {
            return cancelled;
        }

        void complete() {
            future.complete(null);
        }

        /**
         * Cancel all pending I/O operations in the given set.
         *
         * @param ioPending Collection of {@code PendingIo} instances representing the I/O operations so far submitted for read-ahead.
         * @return Number of canceled operations.
         */
        static int cancelPending(Collection<ReadAheadChannel.PendingIo> ioPending) {
            AtomicInteger numCancelled = new AtomicInteger();
            ioPending.forEach(io -> {
                if (!io.isDone()) {
                    io.cancel();
                    numCancelled.incrementAndGet();
                }
            });

            return numCancelled.get();
        }

        static void awaitAll(Collection<ReadAheadChannel.PendingIo> ioPending) {
            // Failures are mapped to null so join() never throws. An empty collection completes
            // immediately.
            CompletableFuture.allOf(ioPending.stream().map(io -> io.future).toArray(CompletableFuture[]::new))
                    .handle((a, e) -> null)
                    .join();
        }
    }

}
