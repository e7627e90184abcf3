/*
 * Builds daemon threads named after the window's windowName, logging their uncaught exceptions
 * through DeviceNotificationWindow's logger.
 */
package de.lanteno.jni.win32;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

class NamedThreadFactory implements ThreadFactory {

    final ThreadFactory defaultFactory;
    final DeviceNotificationWindow window;

    NamedThreadFactory(DeviceNotificationWindow window) {
        this.window = window;
        defaultFactory = Executors.defaultThreadFactory();
    }

    @Override
    public Thread newThread(Runnable r) {
        Thread t = defaultFactory.newThread(r);
        t.setName(window.windowName);
        // As a daemon, the message-loop thread does not keep the JVM alive.
        t.setDaemon(true);
        t.setUncaughtExceptionHandler((thr, throwable) -> {
            DeviceNotificationWindow.LOG.error("Exception in thread " + thr, throwable);
        });
        return t;
    }
}
