/*
 * Creates threads for the thumbnail extraction run through the default factory, giving each the
 * same name and a handler that logs uncaught exceptions.
 */
package de.lanteno.mediatool.filter;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

class ThumbnailThreadFactory implements ThreadFactory {

    final ThreadFactory delegate;
    // to access the logger
    final ThumbnailExtractor extractor;

    ThumbnailThreadFactory(ThumbnailExtractor e) {
        extractor = e;
        delegate = Executors.defaultThreadFactory();
    }

    @Override
    public Thread newThread(Runnable runnable) {
        Thread thread = delegate.newThread(runnable);

        // Every thread gets this same name, so threads from this factory cannot be told apart by
        // name.
        thread.setName("Thumbnail extraction run");
        // Uncaught exceptions go to the extractor's logger instead of the default handler.
        thread.setUncaughtExceptionHandler(
                (t, e) -> extractor.logger.error("Exception in thread " + t, e)
        );
        return thread;
    }
}
