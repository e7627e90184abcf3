/*
 * Creates numbered thumbnail worker threads through the default factory, each with a handler that
 * logs uncaught exceptions through the extractor's logger.
 */
package de.lanteno.mediatool.filter;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

class ThumbnailWorkerThreadFactory implements ThreadFactory {

    final ThreadFactory delegate;
    // to access the logger
    final ThumbnailExtractor extractor;
    /**
     * Atomic, so concurrent newThread calls still get distinct numbers.
     */
    AtomicInteger workerCount;

    ThumbnailWorkerThreadFactory(ThumbnailExtractor e) {
        extractor = e;
        delegate = Executors.defaultThreadFactory();
        workerCount = new AtomicInteger();
    }

    @Override
    public Thread newThread(Runnable runnable) {
        Thread thread = delegate.newThread(runnable);

        // getAndIncrement numbers the first worker 0, the next 1, and so on.
        thread.setName("Thumbnail extraction worker " + workerCount.getAndIncrement());
        thread.setUncaughtExceptionHandler(
                (t, e) -> extractor.logger.error("Exception in thread {}", t, e)
        );
        return thread;
    }
}
