package de.lanteno.media.components.mm.osx;

import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;

import de.lanteno.apple.frameworks.corefoundation.CFArray;
import de.lanteno.apple.frameworks.corefoundation.CFString;
import de.lanteno.apple.frameworks.coreservices.CoreServices;
import de.lanteno.apple.frameworks.coreservices.FSEventStream;

/**
 * Native callback of an FSWatcher's event stream: hands each path of a batch of file-system
 * events to every listener, with the event's must-scan-subdirectories flag.
 */
class FSEventStreamCallback implements CoreServices.FSEventStreamCallback {

    private final FSWatcher watcher;

    FSEventStreamCallback(FSWatcher watcher) {
        this.watcher = watcher;
    }

    @Override
    public void callback(FSEventStream stream, Pointer info, NativeLong numEvents, Pointer eventPaths, Pointer eventFlags,
            Pointer eventIds) {
        int count = numEvents.intValue();
        // The stream is created with CF types, so the paths come as a CFArray of CFStrings.
        CFArray paths = new CFArray(eventPaths);
        int[] flags = eventFlags.getIntArray(0L, count);
        long[] ids = eventIds.getLongArray(0L, count);
        String[] changed = new String[count];
        for (int i = 0; i < count; i++) {
            changed[i] = new CFString(paths.get(i).getPointer()).get();
            FSWatcher.log.debug("id: {}, path: {}, flags: {}", ids[i], changed[i], flags[i]);
        }
        for (PathChangeListener listener : watcher.listeners) {
            for (int i = 0; i < count; i++) {
                listener.pathChanged(changed[i], (flags[i] & FSEventStream.EventFlagMustScanSubDirs) != 0);
            }
        }
    }
}
