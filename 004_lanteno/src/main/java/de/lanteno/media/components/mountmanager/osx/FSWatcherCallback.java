/*
 * Receives batches of FSEvents from the native stream and passes each changed path to every
 * listener of the owning FSWatcher. Paths arrive as a CFArray, and flags and event ids arrive as
 * parallel native arrays of numEvents entries. In debug mode each event is logged first. Listeners
 * are called in the outer loop, so each listener sees the whole batch before the next one does.
 */
package de.lanteno.media.components.mountmanager.osx;

import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;

import de.lanteno.apple.frameworks.corefoundation.CFArray;
import de.lanteno.apple.frameworks.corefoundation.CFString;
import de.lanteno.apple.frameworks.corefoundation.CFTypeCaster;
import de.lanteno.apple.frameworks.coreservices.CoreServices;
import de.lanteno.apple.frameworks.coreservices.FSEventStream;
import de.lanteno.media.components.mm.osx.FSWatcher;
import de.lanteno.media.components.mm.osx.PathChangeListener;

public class FSWatcherCallback implements CoreServices.FSEventStreamCallback {

    final FSWatcher settings;

    public FSWatcherCallback(FSWatcher settings) {
        this.settings = settings;
    }

    @Override
    public void callback(FSEventStream s, Pointer clientCallBackInfo, NativeLong numEvents, Pointer eventPaths, Pointer eventFlags, Pointer eventIds) {
        final int numFiles = numEvents.intValue();
        CFArray array = (CFArray) CFTypeCaster.fromPeer(eventPaths);
        int[] flags = eventFlags.getIntArray(0, numFiles);
        long[] ids = eventIds.getLongArray(0, numFiles);
        if (FSWatcher.log.isDebugEnabled()) {
            for (int i = 0; i < numFiles; i++) {
                CFString cf = (CFString) array.get(i);
                // 134217984 is kCFStringEncodingUTF8
                FSWatcher.log.debug("id: {}, path: {}, flags: {}", ids[i], cf.getCString(134217984), settings.stream.toString(flags[i]));
            }
        }
        for (PathChangeListener m : settings.listeners) {
            for (int i = 0; i < numFiles; i++) {
                // The lowest flag bit is passed as the recursive argument.
                m.pathChanged(((CFString) array.get(i)).getCString(134217984), (flags[i] & 1) == 1);
            }
        }
    }

}
