package de.lanteno.g.cache;

import com.google.common.base.Preconditions;

import de.lanteno.memory.MemoryPool;

import java.lang.ref.Cleaner;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Models a read-ahead buffer instance.
 */
public class RefCountedChunk {

    private static final Logger log = LoggerFactory.getLogger(RefCountedChunk.class);
    /**
     * One Cleaner, and so one background thread, is shared by all chunks for leak reporting.
     */
    private static final Cleaner cleaner = Cleaner.create();
    private final int index;
    private final int chunkSize;
    private final CompletableFuture<MemoryPool.Block2> bufferFuture;
    private final MemoryPool source;
    private final Lock lock = new ReentrantLock();
    private final RefCounter refCounter = new RefCounter();
    /**
     * Guarded by lock. Once set, every later retain() or release() fails with
     * IllegalStateException.
     */
    private boolean released = false;

    /**
     * Create a new chunk with the given index and size from the given buffer pool and initializes the reference count to 1.
     *
     * @param index The chunk's index when partitioning the underlying data source.
     * @param chunkSize Number of bytes in this chunk.
     * @param source {@link MemoryPool} instance the underlying buffer was allocated from
     * @see #release()
     * @see #retain()
     */
    RefCountedChunk(int index, int chunkSize, MemoryPool source) {
        Preconditions.checkArgument(index >= 0);
        Preconditions.checkArgument(chunkSize >= 0);
        Preconditions.checkNotNull(source);
        this.index = index;
        this.chunkSize = chunkSize;
        this.bufferFuture = new CompletableFuture<>();
        this.source = source;

        // enable memory leak detection
        if (log.isDebugEnabled()) {
            // The reporter captures only the RefCounter and not this chunk, so the chunk can still
            // become unreachable and be cleaned. Whether the reporter is registered depends on the
            // debug level when the chunk is constructed.
            cleaner.register(this, new LeakReporter(this));
        }
        // The creator owns this first reference and must give it back with exactly one release().
        refCounter.increment();
    }

    /**
     * Index with which the chunk was created.
     * @return Zero-based chunk index.
     */
    public final int getIndex() {
        return index;
    }

    /**
     * Size with which the chunk was created.
     * @return The used chunk size in bytes the chunk was defined with.
     */
    public final int getSize() {
        return chunkSize;
    }

    /**
     * Future of the underlying data buffer completes, when the data to actually fill the chunk has been read.
     * @return Promise for the buffer's acquisition.
     */
    public final CompletableFuture<MemoryPool.Block2> getFuture() {
        lock.lock();
        try {
            return bufferFuture;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Acquire an additional reference to the chunk for clients interested in accessing the underlying data.
     * @return Self reference for chained calls.
     */
    public final RefCountedChunk retain() {
        lock.lock();
        try {
            Preconditions.checkState(!released, "Cannot retain already released buffer");
            refCounter.increment();
        } finally {
            lock.unlock();
        }

        return this;
    }

    /**
     * Decrement the reference count by one. Clients who are done using the chunk need to call this to release their owned reference.
     * After the final reference is released, the chunk's buffer is returned to its pool and clients must not call {@link #retain()}.
     */
    public final void release() {
        lock.lock();
        try {
            Preconditions.checkState(!released, "Cannot release already released buffer");
            // Only the call that brings the count to zero hands the buffer back.
            if (refCounter.decrement() == 0) {
                released = true;
                // The buffer may still be filling, so returning it to the pool waits for the
                // future. If the future completed exceptionally, b is null and nothing is
                // returned.
                bufferFuture.whenComplete((b, e) -> {
                    if (b != null) {
                        source.release(b);
                    }
                });
            }
        } finally {
            lock.unlock();
        }

    }

    /**
     * Actual reference count.
     * @return The reference counter, which depends on the number of references requested via {@link #retain()} and those returned via {@link #release()}.
     */
    public final long getRefCount() {
        lock.lock();
        try {
            return refCounter.getCount();
        } finally {
            lock.unlock();
        }
    }

    /**
     * A Runnable implementation used in combination with Java 9's Cleaner API to check for memory leaks, that is some RefCountedBuffer never
     * being fully released. It is only registered when debug logging is enabled.
     */
    public static class LeakReporter implements Runnable {

        private final RefCounter refCounter;

        /**
         * Construct a new leak reporter instance for the given parent reference counted buffer.
         * This constructor holds a reference to the provided instance's refCounter inner class to allow detection of
         * leaks even after GC has collected the parent instance.
         *
         * @param parent Refcounted buffer for which to report the final refCount on GC runs.
         */
        public LeakReporter(RefCountedChunk parent) {
            this.refCounter = parent.refCounter;
        }

        /**
         * Perform the actual access to the parent buffer's refCount and log a message, if it has not been fully released.
         * Note that to detect a leak, this completely relies on the number of invocations to retain() and release() calls matching up.
         * Otherwise false positives might occur.
         */
        @Override
        public void run() {
            // This runs on the Cleaner thread after the chunk became unreachable. A count above
            // zero means some retain() was never matched by a release().
            if (refCounter.getCount() > 0) {
                log.debug("!!! Leaking read ahead buffer with refCount [{}] !!!", refCounter.getCount());
            }
        }
    }

    /**
     * Reference counter used by a {@link RefCountedChunk} to track the number of owning parties,
     * that is the time a non-released chunk should be kept in memory.
     */
    public static class RefCounter {

        /**
         * Not synchronized itself. RefCountedChunk only changes it while holding its lock.
         */
        private long count = 0;

        /**
         * Current number of references to the chunk.
         * @return refCounter.
         */
        public long getCount() {
            return count;
        }

        void increment() {
            ++count;
        }

        long decrement() {
            return --count;
        }
    }

}
