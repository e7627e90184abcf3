/*
 * Creates default-factory threads that share one fixed name and send uncaught exceptions to the
 * owning ThumbnailExecutor's log.
 */
package de.lanteno.mediatool.browse;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.annotation.Nonnull;

class ThumbnailRunThreadFactory implements ThreadFactory {

    final ThreadFactory delegate;
    final ThumbnailExecutor owner;

    ThumbnailRunThreadFactory(ThumbnailExecutor owner) {
        this.owner = owner;
        delegate = Executors.defaultThreadFactory();
    }

    @Override
    public Thread newThread(@Nonnull Runnable r) {
        Thread thread = delegate.newThread(r);
        // Every thread gets the same name, so the threads cannot be told apart by name.
        thread.setName("Thumbnail extraction run");
        thread.setUncaughtExceptionHandler((t, e) -> owner.log.error("Exception in thread {}", t, e));
        return thread;
    }
}
