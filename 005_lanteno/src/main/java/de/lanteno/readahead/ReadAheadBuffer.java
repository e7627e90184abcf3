/*
 * Reference-counted handle for one read-ahead region, given by a position and a length, whose
 * memory arrives through a future. The creator holds the first reference. Retain and release
 * adjust the count under a lock. When the count reaches zero, the buffer is marked released and
 * its memory goes back to the allocator once the future completes with a buffer. After that point,
 * both retain and release fail.
 */
package de.lanteno.readahead;

import com.google.common.base.Preconditions;

import java.lang.ref.Cleaner;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReadAheadBuffer {

    static final Logger LOG = LoggerFactory.getLogger(ReadAheadBuffer.class);
    private static final Cleaner CLEANER = Cleaner.create();

    private final int position;
    private final int length;
    private final CompletableFuture<ManagedBuffer> future;

    private final BufferAllocator allocator;

    private final Lock lock = new ReentrantLock();
    final RefCounter refCounter = new RefCounter();
    private boolean released = false;

    ReadAheadBuffer(int position, int length, BufferAllocator allocator) {
        Preconditions.checkArgument(position >= 0);
        Preconditions.checkArgument(length >= 0);
        Preconditions.checkNotNull(allocator);

        this.position = position;
        this.length = length;
        this.future = new CompletableFuture<>();
        this.allocator = allocator;

        if (LOG.isDebugEnabled()) {
            // With debug logging on, a cleaner reports this buffer if it is collected while
            // references are still counted.
            CLEANER.register(this, new LeakReporter(this));
        }

        // Counts the creator's reference, so a new buffer starts at one.
        refCounter.increment();
    }

    public final int getPosition() {
        return this.position;
    }

    public final int getLength() {
        return this.length;
    }

    /**
     * Returns the future that provides the underlying buffer.
     * @return Future that completes when the buffer is ready
     */
    public final CompletableFuture<ManagedBuffer> getFuture() {
        lock.lock();
        try {
            return this.future;
        } finally {
            lock.unlock();
        }
    }

    final public ReadAheadBuffer retain() {
        lock.lock();
        try {
            Preconditions.checkState(!released, "Cannot retain already released buffer");
            refCounter.increment();
        } finally {
            lock.unlock();
        }
        return this;
    }

    final public void release() {
        lock.lock();
        try {
            Preconditions.checkState(!released, "Cannot release already released buffer");
            if (refCounter.decrement() == 0) {
                released = true;
                // Freeing waits for the future, so memory still being filled is freed when it
                // arrives; a failed future yields no buffer and nothing is freed.
                future.whenComplete((buf, ex) -> {
                    if (buf != null) {
                        allocator.free(buf);
                    }
                });
            }
        } finally {
            lock.unlock();
        }
    }

    final public long getRefCount() {
        lock.lock();
        try {
            return refCounter.getCount();
        } finally {
            lock.unlock();
        }
    }
}
