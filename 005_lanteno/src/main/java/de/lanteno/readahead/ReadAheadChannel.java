package de.lanteno.readahead;

import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;
import com.google.common.primitives.Ints;

import de.lanteno.content.PositionedChannelBase;
import de.lanteno.content.ByteUnit;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReadAheadChannel extends PositionedChannelBase {

  /**
   * Lower bound for the chunk size; a cache with larger chunks raises it.
   */
  public static final int DEFAULT_CHUNK_SIZE = (int) ByteUnit.KIBIBYTES.toBytes(32);
  /** Maximum size of each outbound read request */
  private static final int DEFAULT_READ_BLOCK_SIZE = (int) ByteUnit.MEBIBYTES.toBytes(8);
  static final Logger LOG = LoggerFactory.getLogger(ReadAheadChannel.class);

  private final SeekableReadChannel source;
  private final ReadSizePolicy defaultPolicy;
  final BufferAllocator bufferPool;
  private ReadSizePolicy activePolicy;
  private ReadContext policyState;
  private final BufferCache cache;
  final int chunkSize;
  /**
   * Concurrent set because read handlers remove entries from completion threads while close()
   * reads it.
   */
  final Set<PendingRead> pendingReads = ConcurrentHashMap.newKeySet();

  /** Shared pool for closing read-ahead channels */
  private static final ExecutorService closeExecutor = Executors.newCachedThreadPool();

  public ReadAheadChannel(SeekableReadChannel source, ReadSizePolicy policy) {
    this(source, policy, BufferAllocator.DEFAULT_ALLOCATOR, extractCache(source));
  }

  public ReadAheadChannel(SeekableReadChannel source, ReadSizePolicy policy, BufferAllocator bufferPool) {
    this(source, policy, bufferPool, extractCache(source));
  }

  private static BufferCache extractCache(SeekableReadChannel source) {
    if (source.getSource() instanceof CachedSource s)
      return s.getCache();
    throw new IllegalArgumentException("Channel input source is not a read ahead source");
  }

  public ReadAheadChannel(SeekableReadChannel source, ReadSizePolicy policy, BufferCache cache) {
    this(source, policy, BufferAllocator.DEFAULT_ALLOCATOR, cache);
  }

  /**
   * Wraps a source channel in a read-ahead buffer.
   *
   * @param source Channel to read from
   * @param defaultPolicy Initial policy, can be overridden by using a {@link CachedSource} input source
   * @param bufferPool Buffer pool
   * @param cache Buffer cache
   */
  public ReadAheadChannel(SeekableReadChannel source, ReadSizePolicy defaultPolicy, BufferAllocator bufferPool, BufferCache cache) {
    Preconditions.checkNotNull(source);
    Preconditions.checkNotNull(defaultPolicy);
    Preconditions.checkNotNull(bufferPool);
    Preconditions.checkNotNull(cache);
    // Chunks are at least 32 KiB; all positions and chunk indices below are in units of this size.
    this.chunkSize = Math.max(DEFAULT_CHUNK_SIZE, cache.getChunkSize());
    LOG.info("[{}] opened, cache: [{}], cacheChunkSize: [{}], readBlockSize: [{}]",
        source.getSource(),
        cache,
        ByteUnit.of(chunkSize).format(chunkSize, 2), ByteUnit.of(DEFAULT_READ_BLOCK_SIZE).format(DEFAULT_READ_BLOCK_SIZE, 2));
    this.defaultPolicy = defaultPolicy;
    this.source = source;
    this.bufferPool = bufferPool;
    this.cache = cache;
  }

  @Override
  public int read(ByteBuffer buffer) {
    int constrainedRemaining = buffer.remaining();
    if (constrainedRemaining == 0) {
      return 0;
    }
    // The policy may suggest more than the caller asked for, which becomes read-ahead; it never
    // shrinks the request below the buffer's remaining space.
    int suggestedReadSize = selectPolicy().chooseReadSize(position(), constrainedRemaining, policyState);
    int targetBufferSize = Math.max(constrainedRemaining, suggestedReadSize);
    // Adjust window size and align to chunk size
    long alignedPos = position() / chunkSize * chunkSize;
    // Rounds the span from the aligned start up to whole chunks. With chunk 32768, position 40000
    // and target 10000: 7232 + 10000 = 17232, which rounds up to 32768.
    int adjustedRequestSize = ((int) (position() - alignedPos + targetBufferSize) + chunkSize - 1) / chunkSize * chunkSize;
    LOG.trace("Buffer size requested: [{}], adjusted: [{}]", suggestedReadSize, adjustedRequestSize);
    // Fill the provided buffer from potentially multiple chunks
    long localPos = position();
    int totalReadBytes = 0;
    var chunks = fetchRange(localPos, adjustedRequestSize);
    try {
      var iter = chunks.iterator();
      // Only the first chunk is entered mid-way; for position 40000 the offset is 7232.
      int offset = (int) (position() % chunkSize);
      int remaining = constrainedRemaining;
      while (remaining > 0 && iter.hasNext()) {
        // Blocks until the chunk's data has arrived; a failed read surfaces here as a
        // CompletionException. rewind exposes the whole chunk from byte 0.
        ByteBuffer chunkBuffer = iter.next().getFuture().join().getBuffer().rewind();
        if (offset != 0) {
          chunkBuffer = chunkBuffer.slice(offset, chunkBuffer.remaining() - offset);
          offset = 0;
        }
        if (chunkBuffer.remaining() > remaining) {
          // Copies only what fits so the caller's buffer never overflows.
          buffer.put(chunkBuffer.slice(chunkBuffer.position(), remaining));
          totalReadBytes += remaining;
        } else {
          totalReadBytes += chunkBuffer.remaining();
          localPos += Math.max(0, chunkBuffer.remaining());
          buffer.put(chunkBuffer);
        }
        remaining = buffer.remaining();
      }
      // The channel position advances only by bytes actually copied.
      position(position() + totalReadBytes);
    } finally {
      // Every chunk is released even if a join above threw.
      chunks.forEach(ReadAheadBuffer::release);
    }
    // No bytes copied is reported as end of stream.
    return totalReadBytes > 0 ? totalReadBytes : -1;
  }

  @Override
  public long size() {
    try {
      return source.size();
    } catch (Throwable e) {
      // Rethrows the source's exception unchanged, including checked ones, without declaring it.
      throw sneakyThrow(e);
    }
  }

  @Override
  public void close() {
    // close() returns at once. The source is closed on a shared thread only after pending reads
    // have finished or failed.
    super.close();
    closeExecutor.submit(() -> {
      try {
        var stopwatch = Stopwatch.createStarted();
        int pending = pendingReads.size();
        // awaitAll discards failures, so a failed read does not stop the wait for the others.
        PendingRead.awaitAll(pendingReads);
        LOG.info("Waited [{}] for pending I/O operations to finish, numPending: [{}]", stopwatch, pending);
        pendingReads.clear();
      } catch (Throwable ignored) {

      }
      try {
        source.close();
      } catch (RuntimeException e) {
        LOG.error("Failed to close read-ahead channel", e);
      }
    });
  }

  /**
   * Attempts to get the chunks of a range from the cache and issues requests to the source
   * for the part of the range that is not cached.
   *
   * @param position Position in the source channel
   * @param requestedLength Total length needed
   * @return List of buffers to read data from in-order
   */
  @Nonnull
  private List<ReadAheadBuffer> fetchRange(long position, int requestedLength) {
    var chunks = cache.getRange(position, requestedLength);
    // Counts whole chunks, so a short final chunk is counted as a full chunkSize.
    long foundLength = (long) chunks.size() * chunkSize;
    if (LOG.isTraceEnabled()) {
      // A second, unbounded cache lookup, done only when trace logging is on.
      var largestRange = cache.getRange(position, Integer.MAX_VALUE);
      int largestLength = largestRange.size() * chunkSize;
      LOG.trace("Cache contains [{}] continuous bytes from position [{}]", largestLength, position);
      largestRange.forEach(ReadAheadBuffer::release);
    }
    long sourceSize = size();
    if (foundLength < requestedLength && position < sourceSize) {
      // Read the missing data into cache
      int numBlocks = (int) Math.ceil(requestedLength / (float) DEFAULT_READ_BLOCK_SIZE);
      int blockSize = numBlocks == 1 ? requestedLength : DEFAULT_READ_BLOCK_SIZE;
      long readRangeStart = position + foundLength;
      LOG.debug("Requested data ([{}] bytes) not available from cache (cached bytes: [{}]). Reading [{}] block(s) of size [{}] bytes from position [{}]",
          requestedLength, foundLength, numBlocks, blockSize, readRangeStart);
      for (int i = 0; i < numBlocks; i++) {
        long currentPos = readRangeStart + ((long) i) * ((long) blockSize);
        if (currentPos >= sourceSize)
          // Do not issue requests past the end of the file
          break;
        // Request the block as a run of consecutive chunks
        var futureChunks = requestChunks((int) (currentPos / chunkSize), blockSize);
        // Add to the cache and drop on failure
        futureChunks.forEach(chunk -> {
          // Each chunk is cached before its data arrives, and removed if its read fails, so a
          // failed chunk does not stay cached.
          cache.put(chunk);
          chunk.getFuture().whenComplete((buf, err) -> {
            if (err != null) {
              cache.remove(chunk.getPosition());
            }
          });
        });
        chunks.addAll(futureChunks);
      }
      return chunks;
    }
    LOG.trace("Requested data ([{}] bytes) available from cache ([{}] bytes)", requestedLength, foundLength);
    return chunks;
  }

  /**
   * Requests one or more continuous chunks from the source channel. The returned buffers are
   * completed when the data has been received.
   *
   * @param chunkIndex First chunk index to request and store in the cache
   * @param length Length of the requested range
   * @return List of ReadAheadBuffer objects
   */
  private List<ReadAheadBuffer> requestChunks(int chunkIndex, int length) {
    // The source reads from its current position, so it must be set to the chunk start before
    // requesting.
    source.position((long) chunkIndex * chunkSize);
    // Truncate the initial request, so we do not read past the end of the file.
    int limitedLength = Ints.checkedCast(Math.min(length, size() - (long) chunkIndex * chunkSize));
    LOG.debug("Attempting to read from channel at index [{}], pos [{}], requestedLength: [{}]",
        chunkIndex, position(), length);
    var future = source.requestPublisher(limitedLength);
    assert future != null;
    var buffers = new ArrayList<ReadAheadBuffer>();
    // Determine number of chunks required to hold the length
    int bufferCount = (limitedLength + chunkSize - 1) / chunkSize;
    for (int i = 0; i < bufferCount; i++) {
      buffers.add(new ReadAheadBuffer(chunkIndex + i, chunkSize, bufferPool));
    }
    future.whenComplete((publisher, err) -> {
      if (err != null) {
        // Cancellation is expected on close and is not logged, but it still fails the chunk
        // futures.
        if (!(err instanceof CancellationException)) {
          LOG.warn("Error reading chunk at index [{}]", chunkIndex, err);
        }
        buffers.forEach(rb -> rb.getFuture().completeExceptionally(err));
      } else {
        // Subscribe to the publisher and track the pending read
        var pendingRead = new PendingRead();
        // Registered before subscribing so that close() waits for this read.
        pendingReads.add(pendingRead);
        var sink = new ChunkReadHandler(this, pendingRead, buffers, chunkIndex);
        LockedSubscriber.subscribeSink(publisher, sink);
      }
    });
    return buffers;
  }

  private ReadSizePolicy selectPolicy() {
    var selectedPolicy = defaultPolicy;
    // A policy supplied by the source takes precedence over the default.
    if (source.getSource() instanceof CachedSource s) {
      var sourcePolicy = s.getPolicy();
      selectedPolicy = sourcePolicy != null ? sourcePolicy : selectedPolicy;
    }
    // Identity comparison. A new context is created only when the policy object changes, so
    // per-policy state is not carried across policies.
    if (activePolicy != selectedPolicy) {
      setPolicy(selectedPolicy);
      LOG.info("Active read-ahead policy set to [{}] for channel [{}]",
          activePolicy, System.identityHashCode(this));
    }
    return selectedPolicy;
  }

  private void setPolicy(ReadSizePolicy policy) {
    this.activePolicy = policy;
    this.policyState = policy.newContext();
  }

  /** Rethrows a checked exception without declaring it */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }

}
