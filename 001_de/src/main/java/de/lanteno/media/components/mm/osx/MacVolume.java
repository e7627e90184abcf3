/*
 * Represents a local macOS mount point that watches its base directory through an FSWatcher and
 * posts path-changed events on the event bus. onRegistered creates and starts the watcher,
 * onReleased and dispose stop and release it, and getMountStatus ejects the volume through
 * NSWorkSpace, releasing the watcher first and recreating it if ejecting fails.
 */
package de.lanteno.media.components.mm.osx;

import com.google.common.base.Preconditions;

import de.lanteno.apple.frameworks.appkit.NSWorkSpace;
import de.lanteno.apple.frameworks.foundation.NSAutoreleasePool;
import de.lanteno.apple.frameworks.foundation.NSError;
import de.lanteno.apple.frameworks.foundation.NSString;
import de.lanteno.base.LineSeparators;
import de.lanteno.content.FsPath;
import de.lanteno.content.Volume;
import de.lanteno.file.FileVolume;
import de.lanteno.support.events.EventBus;
import de.lanteno.media.components.index.IndexControl;
import de.lanteno.media.components.index.LocalMountPoint;
import de.lanteno.media.components.index.MountPointEvents;
import de.lanteno.media.components.index.MountStatus;

import java.io.IOException;
import java.text.Normalizer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MacVolume extends LocalMountPoint {

    private static final Logger log = LoggerFactory.getLogger(MacVolume.class);
    private final EventBus eventBus;
    /**
     * Non-null only between a successful onRegistered and the next onReleased.
     */
    private FSWatcher watcher;

    MacVolume(EventBus eventBus, String uuid, String deviceName, String volumeName, String mountPath, String label, boolean readOnly, boolean mounted,
              boolean network, boolean ejectable, boolean removable, boolean localMountPoint) {
        super(uuid, deviceName, volumeName, mountPath, label, readOnly, mounted, network, ejectable, removable, localMountPoint);
        this.eventBus = eventBus;
    }

    @Override
    public MountStatus getMountStatus() {

        // Non-ejectable volumes return NOT_SUPPORTED without touching the watcher.
        if (!isEjectable()) {
            return MountStatus.NOT_SUPPORTED;
        }

        // The watcher is released before ejecting; on success it stays released.
        onReleased();

        // Drained in finally so native objects created during the eject are freed on every return.
        NSAutoreleasePool pool = NSAutoreleasePool.create();
        try {
            NSWorkSpace workspace = NSWorkSpace.sharedWorkspace();
            NSError.Ref errorRef = NSError.byReference();
            workspace.unmountAndEjectDeviceAtURL_Error(getPath(), errorRef);
            NSError nsError = errorRef.nsError();

            if (nsError != null) {
                // ejecting failed, watch the volume again
                onRegistered();
                // Native error -47 maps to DEVICE_BUSY; any other error returns ERROR and logs the
                // localized description.
                if (-47 == nsError.code()) {
                    return MountStatus.DEVICE_BUSY;
                } else {
                    MountStatus status = MountStatus.ERROR;
                    Logger logger = LoggerFactory.getLogger(getClass().getName());
                    logger.error("Unable to eject device: " + NSString.valueOf(nsError.localizedDescription()));
                    return status;
                }
            } else {
                return MountStatus.OK;
            }
        } finally {
            pool.drain();
        }
    }

    @Override
    public void onRegistered() {
        // Calling twice without onReleased in between throws IllegalStateException.
        Preconditions.checkState(watcher == null, "Watcher already registered");
        Volume location = getLocation();
        // Locations other than FileVolume get no watcher.
        if (location instanceof FileVolume) {
            String basePath = null;
            try {
                // If the canonical path cannot be resolved, the failure is logged and the volume
                // stays unwatched.
                basePath = ((FileVolume) location).getBaseDir().getCanonicalPath();
            } catch (IOException e) {
                log.error("unable to register FSWatcher", e);
                return;
            }
            // Flags here become 3 | 8 = 11: no root watch and no file-level events.
            watcher = new FSWatcher(
                false,
                true/* ignore events triggered by ourselves */, false,
                basePath);
            final String finalBasePath = basePath;
            watcher.addListener((path, changeBySubElement) -> {
                if (path == null) {
                    return;
                }
                // Paths are normalized to NFC and made relative to the base path; an empty
                // relative path maps to FsPath.ROOT.
                path = Normalizer.normalize(path, Normalizer.Form.NFC);
                path = LineSeparators.relativize(path, finalBasePath);
                FsPath fsPath = path.isEmpty() ? FsPath.ROOT : FsPath.of(path);
                if (log.isDebugEnabled()) {
                    log.debug(IndexControl.INDEX_CONTROL_FLOW_MARKER, "watcher for {} received path changed event for '{}', recurse={}",
                        getPath(), fsPath, changeBySubElement);
                }
                eventBus.post(MountPointEvents.createPathChangedEvent(MacVolume.this, fsPath,
                    changeBySubElement));
            });
            // Schedule must precede start, since FSWatcher ignores start in any other state.
            watcher.schedule();
            watcher.start();
        }
    }

    @Override
    public synchronized void onReleased() {
        // Clearing the field lets onRegistered run again.
        if (watcher != null) {
            watcher.stop();
            watcher.release();
            watcher = null;
        }

    }

    @Override
    public synchronized void dispose() {
        onReleased();
    }

}
