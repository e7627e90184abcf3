/*
 * Creates the loader pool's threads through the default factory, prefixing each name with
 * "ImageLoader-" (for example "ImageLoader-pool-1-thread-1") and marking them as daemon threads so
 * they do not keep the JVM running.
 */
package de.lanteno.mediatool.browse;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.annotation.Nonnull;

class ImageLoaderThreadFactory implements ThreadFactory {

    final java.util.concurrent.ThreadFactory defaultFactory = Executors.defaultThreadFactory();

    @Override
    public Thread newThread(@Nonnull Runnable r) {
        Thread thread = defaultFactory.newThread(r);
        thread.setName("ImageLoader-" + thread.getName());
        thread.setDaemon(true);
        return thread;
    }
}
