/*
 * Receives batches of native file-system events for one FSWatcher and forwards each changed path
 * to that watcher's listeners, logging every event first when debug logging is on.
 */
package de.lanteno.media.components.mm.osx;

import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;

import de.lanteno.apple.frameworks.corefoundation.CFArray;
import de.lanteno.apple.frameworks.corefoundation.CFObjectFactory;
import de.lanteno.apple.frameworks.corefoundation.CFString;
import de.lanteno.apple.frameworks.coreservices.CoreServices$FSEventStreamCallback;
import de.lanteno.apple.frameworks.coreservices.FSEventStream;

class FSWatcher$1 implements CoreServices$FSEventStreamCallback {
    FSWatcher$1(FSWatcher watcher) {
        this.watcher = watcher;
    }

    final FSWatcher watcher;

    @Override
    public void invoke(FSEventStream stream, Pointer info, NativeLong numEvents, Pointer eventPaths, Pointer eventFlags, Pointer eventIds) {
        // The three native arrays are read up to numEvents entries, and index i in each describes
        // the same event.
        int count = numEvents.intValue();
        CFArray paths = (CFArray) CFObjectFactory.fromPointer(eventPaths);
        int[] flags = eventFlags.getIntArray(0L, count);
        long[] ids = eventIds.getLongArray(0L, count);
        if(FSWatcher.logger.isDebugEnabled()) {
            for(int i = 0; i < count; ++i) {
                CFString path = (CFString)paths.get(i);
                // 134217984 is the UTF-8 string encoding
                FSWatcher.logger.debug("id: {}, path: {}, flags: {}", new Object[]{Long.valueOf(ids[i]), path.getCString(134217984), this.watcher.stream.toString(flags[i])});
            }
        }

        // Loops listener by listener: each listener sees the whole batch before the next one
        // starts. The copy-on-write list lets listeners be added during dispatch without
        // disturbing this loop.
        for(PathChangeListener listener : this.watcher.listeners) {
            for(int i = 0; i < count; ++i) {
                // Only bit 1 of an event's flags is passed on, as mustScanSubDirs. For example,
                // flags 3 gives true and flags 2 gives false.
                listener.pathChanged(((CFString)paths.get(i)).getCString(134217984), (flags[i] & 1) == 1);
            }
        }

    }
}
