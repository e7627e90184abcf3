/*
 * Wraps the default thread factory, prefixing each thread's name with ImageLoader- and making it a
 * daemon, so these threads never hold the JVM open.
 */
package de.lanteno.mediatool.filter;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

class DaemonThreadFactory implements ThreadFactory {
    final ThreadFactory defaultFactory = Executors.defaultThreadFactory();

    @Override
    public Thread newThread(Runnable r) {
        Thread t = defaultFactory.newThread(r);
        t.setName("ImageLoader-" + t.getName());
        t.setDaemon(true);
        return t;
    }
}
