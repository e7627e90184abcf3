/*
 * Creates default-factory threads named with an increasing number and routes their uncaught
 * exceptions to the owning ThumbnailExecutor's log.
 */
package de.lanteno.mediatool.browse;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Nonnull;

class ThumbnailWorkerThreadFactory implements ThreadFactory {

    final ThreadFactory delegate;
    final AtomicInteger counter;
    final ThumbnailExecutor owner;

    ThumbnailWorkerThreadFactory(ThumbnailExecutor owner) {
        this.owner = owner;
        delegate = Executors.defaultThreadFactory();
        counter = new AtomicInteger();
    }

    @Override
    public Thread newThread(@Nonnull Runnable r) {
        Thread thread = delegate.newThread(r);
        // getAndIncrement yields 0, 1, 2 and so on, distinct even when threads are created
        // concurrently; numbers are not reused after a thread ends.
        thread.setName("Thumbnail extraction worker " + counter.getAndIncrement());
        thread.setUncaughtExceptionHandler((t, e) -> owner.log.error("Exception in thread {}", t, e));
        return thread;
    }
}
