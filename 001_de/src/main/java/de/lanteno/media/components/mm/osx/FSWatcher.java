/*
 * Wraps a native FSEvents stream for one path and guards its lifecycle with a lock and a state
 * field. The stream moves from CREATED to SCHEDULED on schedule, to STARTED on start, back to
 * SCHEDULED on stop, and is torn down from any state by release; a call made in the wrong state
 * does nothing. The native callback object receives this instance, and listeners sit in a
 * copy-on-write list so they can be added without the lock.
 */
package de.lanteno.media.components.mm.osx;

import com.google.common.base.Preconditions;

import de.lanteno.media.components.mountmanager.osx.FSWatcherCallback;
import de.lanteno.apple.frameworks.corefoundation.CFArray;
import de.lanteno.apple.frameworks.corefoundation.CFString;
import de.lanteno.apple.frameworks.coreservices.FSEventStream;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A Java wrapper for an FSEventStream
 */
public class FSWatcher {

    public static Logger log = LoggerFactory.getLogger(FSWatcher.class);
    public FSEventStream stream;
    /**
     * Copy-on-write, so iteration over listeners sees a snapshot even if one is added meanwhile.
     */
    public final List<PathChangeListener> listeners = new CopyOnWriteArrayList<PathChangeListener>();
    private Lock lock = new ReentrantLock();

    /**
     * Stays null when stream creation fails and is reset to null by release; every lifecycle
     * method then does nothing.
     */
    private StreamState state;

    /**
     * Watch the given path for changes
     *
     * @param watchRoot
     * @param ignoreSelf
     * @param requestFileEvents
     * @param path              the path to watch
     */
    public FSWatcher(boolean watchRoot, boolean ignoreSelf, boolean requestFileEvents, String path) {
        log.debug("Creating fswatcher for path {}, watchRoot = {}, ignoreSelf = {}, requestFileEvents = {}", path, watchRoot, ignoreSelf, requestFileEvents);
        FSWatcherCallback callback = new FSWatcherCallback(this);
        // With all three options on, flags become 3 | 8 | 4 | 0x10 = 0x1F, i.e. 31.
        int flags = 3; // use CF types, no defer
        if (ignoreSelf) {
            flags = flags | 8; // don't report change caused by us
        }
        if (watchRoot) {
            flags = flags | 4; // watch root
        }
        if (requestFileEvents) {
            flags = flags | 0x10; // file events
        }

        CFArray paths = CFArray.create(CFString.create(path));
        lock.lock();
        try {
            // EventIdSinceNow limits reports to changes after the stream is created.
            this.stream = FSEventStream.create(callback, null, paths,
                    FSEventStream.EventIdSinceNow, 1.0, flags);
            if (this.stream != null) {
                this.state = StreamState.CREATED;
            }
        } finally {
            lock.unlock();
        }
    }

    public void schedule() {
        lock.lock();
        try {
            if (this.stream != null) {
                if (this.state == StreamState.CREATED) {
                    // Scheduling is required before start, which only acts in the SCHEDULED state.
                    this.stream.scheduleWithMain();
                    this.state = StreamState.SCHEDULED;
                }
            }
        } finally {
            lock.unlock();
        }
    }

    public void start() {
        lock.lock();
        try {
            if (this.stream != null) {
                if (this.state == StreamState.SCHEDULED) {
                    this.stream.start();
                    this.state = StreamState.STARTED;
                }
            }
        } finally {
            lock.unlock();
        }
    }

    public void stop() {
        lock.lock();
        try {
            if (this.stream != null) {
                if (this.state == StreamState.STARTED) {
                    // Flushing before stop delivers pending events first; the state returns to
                    // SCHEDULED so start can run again without rescheduling.
                    this.stream.flush();
                    this.stream.stop();
                    this.state = StreamState.SCHEDULED;
                }
            }
        } finally {
            lock.unlock();
        }
    }

    public void release() {
        lock.lock();
        try {
            if (this.stream != null) {
                // Invalidate comes before release; afterwards the stream field is null, so later
                // calls do nothing.
                this.stream.invalidate();
                this.stream.release();
                this.stream = null;
                this.state = null;
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Add a listener that will get notified about file change events
     *
     * @param listener
     */
    public void addListener(PathChangeListener listener) {
        listeners.add(listener);
    }

    public static void main(String[] args) throws Throwable {

        // Standalone entry point: needs exactly one existing path, then sleeps indefinitely to
        // keep the stream alive.
        Preconditions.checkArgument(args.length == 1, "Watchpath required");
        Preconditions.checkArgument(new File(args[0]).exists(), "Watchpath does not exist");

        FSWatcher fsWatcher = new FSWatcher(true, true, true, args[0]);
        fsWatcher.schedule();
        fsWatcher.start();

        log.info("Watching " + args[0]);

        Thread.sleep(Long.MAX_VALUE);
    }

    @Override
    public void finalize() throws Throwable {
        // Same teardown as an explicit stop and release; both do nothing if release already ran.
        stop();
        release();
        super.finalize();
    }
}
