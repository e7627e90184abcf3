/*
 * Watches one path through a native file-system event stream and passes each reported change to
 * the registered listeners. The constructor builds the stream and its callback. schedule, start,
 * stop and release then move the stream through the WatcherState values under one shared lock, and
 * each acts only from the state it expects, so schedule must come before start. The callback turns
 * the native arrays of paths, flags and ids into Java values and calls each listener once per
 * event path, logging any listener exception instead of passing it on. main runs a watcher on a
 * command-line path and then sleeps.
 */
package de.lanteno.media.components.mm.osx;

import com.google.common.base.Preconditions;
import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;

import de.lanteno.apple.frameworks.corefoundation.CFArray;
import de.lanteno.apple.frameworks.corefoundation.CFString;
import de.lanteno.apple.frameworks.corefoundation.CFTypeCaster;
import de.lanteno.apple.frameworks.coreservices.CoreServices;
import de.lanteno.apple.frameworks.coreservices.FSEventStream;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FsEventWatcher {

    private static Logger LOGGER = LoggerFactory.getLogger(FsEventWatcher.class);

    public static String LOCAL_DRIVES_WATCHER_KEY = "enableLocalDrivesFSWatcher";
    public static String NETWORK_DRIVES_WATCHER_KEY = "enableNetworkDrivesFSWatcher";
    public static String REMOVABLE_DRIVES_WATCHER_KEY = "enableRemovableDrivesFSWatcher";

    /**
     * Stand-alone entry point that needs exactly one existing path and turns on all three
     * constructor options. It sleeps for Long.MAX_VALUE milliseconds so the process keeps running
     * while events arrive.
     */
    @SneakyThrows
    public static void main(String[] argv) {
        Preconditions.checkArgument(argv.length == 1, "Watchpath required");
        Preconditions.checkArgument(new File(argv[0]).exists(), "Watchpath does not exist");
        FsEventWatcher watcher = new FsEventWatcher(
                true, true, true,
                argv[0]);
        watcher.schedule();
        watcher.start();
        LOGGER.info("Watching " + argv[0]);
        Thread.sleep(Long.MAX_VALUE);
    }

    /**
     * A new watcher is CREATED only when the native stream was created; if creation failed, state
     * stays null and every later transition is skipped.
     */
    public enum WatcherState {
        CREATED,
        SCHEDULED,
        STARTED,
        INVALIDATED;
    }

    /**
     * Null when creation failed or after release; it is read and changed under lock together with
     * state.
     */
    private FSEventStream stream;

    public interface PathChangeListener {

        /**
         * @param eventPath path of the changed item
         * @param mustScanSubDirs whether the lowest event flag bit is set
         */
        void pathChanged(String eventPath, boolean mustScanSubDirs);

    }

    /**
     * Copy-on-write list: the callback iterates a snapshot, so addListener can run while a batch
     * is being delivered.
     */
    private final List<PathChangeListener> listeners = new CopyOnWriteArrayList<>();

    private Lock lock = new ReentrantLock();
    private FsEventWatcher.WatcherState state;

    /**
     * @param useFileEvents additional detail on inode level
     */
    public FsEventWatcher(boolean watchRoot, boolean ignoreSelf, boolean useFileEvents, String watchPath) {
        LOGGER.debug("Creating fswatcher for path {}, watchRoot = {}, ignoreSelf = {}, requestFileEvents = {}",
                watchPath, watchRoot, ignoreSelf, useFileEvents);

        // Index i in the path array, the flag array and the id array refers to the same event;
        // numEvents gives the length of all three.
        CoreServices.FSEventStreamCallback callback = new CoreServices.FSEventStreamCallback() {
            @Override
            public void callback(FSEventStream stream, Pointer clientCallbackInfo, NativeLong numEvents, Pointer eventPaths, Pointer eventFlags, Pointer eventIds) {
                int size = numEvents.intValue();
                CFArray array = (CFArray) CFTypeCaster.fromPeer(eventPaths);
                // Reads exactly size ints and size longs from native memory, matching numEvents.
                final int[] eventFlagsArr = eventFlags.getIntArray(0, size);
                long[] eventIdsArr = eventIds.getLongArray(0, size);
                if (LOGGER.isDebugEnabled()) {
                    for (int i = 0; i < size; i++) {
                        CFString item = (CFString) array.get(i);
                        // 134217984: UTF-8 string encoding
                        LOGGER.debug("id: {}, path: {}, flags: {}", eventIdsArr[i], item.getCString(134217984), FsEventWatcher.this.stream.toString(eventFlagsArr[i]));
                    }
                }
                // The outer loop runs over listeners, so each listener gets the whole batch in
                // order before the next one starts; an exception from one call is logged and
                // delivery goes on with the next event.
                for (PathChangeListener listener : listeners) {
                    for (int i = 0; i < size; i++) {
                        CFString item = (CFString) array.get(i);
                        try {
                            // mustScanSubDirs is bit 0 of the event flags; for example, flags 0x21
                            // give true and 0x20 give false.
                            listener.pathChanged(
                                    item.getCString(134217984),
                                    (eventFlagsArr[i] & 1) == 1
                            );
                        } catch (Exception ex) {
                            LOGGER.warn("Unhandled error in FSEventStreamListener", ex);
                        }
                    }
                }
            }
        };

        // FSEventStream creation flag bits
        int flags = 3;
        // Each option ORs one more bit into the base value; with all three options set the result
        // is 3|8|4|0x10 = 31.
        if (ignoreSelf) {
            flags |= 8;
        }
        if (watchRoot) {
            flags |= 4;
        }
        if (useFileEvents) {
            flags |= 0x10;
        }

        // The stream watches a one-element array that holds only the given path.
        CFArray paths = CFArray.create(CFString.create(watchPath));

        // The stream and state are assigned under the lock, so the other lifecycle methods see
        // both together.
        Lock lock = this.lock;
        lock.lock();
        try {
            // Reports only events after this moment, with no earlier history, and uses a latency
            // of 1.0 second.
            stream = FSEventStream.create(
                    callback, null, paths,
                    FSEventStream.EventIdSinceNow, 1.0d, flags);

            if (stream != null) {
                state = WatcherState.CREATED;
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Only moves CREATED to SCHEDULED; in any other state, or after a failed creation, it does
     * nothing.
     */
    public void schedule() {
        Lock lock = this.lock;
        lock.lock();
        try {
            if (stream != null && state == WatcherState.CREATED) {
                stream.scheduleWithMain();
                state = WatcherState.SCHEDULED;
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Only acts from SCHEDULED; called straight after construction it does nothing, so schedule
     * has to run first.
     */
    public void start() {
        Lock lock = this.lock;
        lock.lock();
        try {
            if (stream != null && state == WatcherState.SCHEDULED) {
                stream.start();
                state = WatcherState.STARTED;
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Flushes the stream before stopping it, then goes back to SCHEDULED so that start can be
     * called again.
     */
    public void stop() {
        Lock lock = this.lock;
        lock.lock();
        try {
            if (stream != null && state == WatcherState.STARTED) {
                stream.flush();
                stream.stop();
                state = WatcherState.SCHEDULED;
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Invalidates and frees the native stream whatever the state, then clears both stream and
     * state; after that every lifecycle call, including a second release, does nothing.
     */
    public void release() {
        Lock lock = this.lock;
        lock.lock();
        try {
            if (stream != null) {
                stream.invalidate();
                stream.release();
                stream = null;
                state = null;
            }
        } finally {
            lock.unlock();
        }
    }

    public void addListener(PathChangeListener listener) {
        listeners.add(listener);
    }

    /**
     * Stops and then releases when the object is finalized; both calls do nothing if release
     * already ran.
     */
    @Override
    public void finalize() throws Throwable {
        stop();
        release();
        super.finalize();
    }
}
