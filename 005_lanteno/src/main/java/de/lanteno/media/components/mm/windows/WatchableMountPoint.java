/*
 * Adapts a LogicalDrive to a LocalVolumeItem, passing the drive's root and type flags (fixed,
 * removable, network) to the base class, and manages at most one FileWatcher for it. startWatching
 * creates and starts a watcher only when watching is enabled and none exists; stopWatching stops
 * it and clears the field so a later start builds a new one. dispose goes through stopWatching and
 * then drops the reference.
 */
package de.lanteno.media.components.mm.windows;

import de.lanteno.core.event.EventBus;
import de.lanteno.core.prefs.PreferenceStore;
import de.lanteno.media.components.context.ApplicationContext;
import de.lanteno.media.components.mediamanager.CloudService;
import de.lanteno.media.components.mediamanager.LocalVolumeItem;
import de.lanteno.media.components.mediamanager.WatchSupport;

import java.io.IOException;

import javax.annotation.Nullable;

class WatchableMountPoint extends LocalVolumeItem {
    /**
     * Handed to each FileWatcher this mount point creates.
     */
    private EventBus fileSystemWatchService;
    private LogicalDrive drive;
    private final PreferenceStore executor;

    /**
     * Created lazily by startWatching and reset to null only after a successful stop.
     */
    private FileWatcher watcher;

    WatchableMountPoint(EventBus fileSystemWatchService, ApplicationContext applicationContext,
                        LogicalDrive drive, String name, String path, String id, String displayName,
                        @Nullable CloudService cloudService, boolean idGenerated, boolean supportedFs) {
        super(drive.getVolumeRoot(), name, path, id, displayName, cloudService, drive.isFixedDisk(), drive.isRemovable(), drive.isNetworkDrive(), idGenerated, supportedFs, applicationContext);

        this.fileSystemWatchService = fileSystemWatchService;
        this.executor = applicationContext.getPreferenceStore();
        this.drive = drive;
    }

    public LogicalDrive getDrive() {
        return drive;
    }

    @Override
    public WatchSupport getWatchSupport() {
        return WatchSupport.NOT_SUPPORTED;
    }

    @Override
    public void startWatching() {
        // The log also reports the global mountpoint.disableFileWatchers system property to
        // explain the suppression.
        if (!isWatchingEnabled()) {
            log.info("File system watcher disabled for {}, file system watching globally suppressed: {}", this, Boolean.getBoolean("mountpoint.disableFileWatchers"));
            return;
        }
        if (watcher == null) {
            try {
                // The field is set before start, so if start throws the instance stays, and later
                // calls do not create another.
                watcher = new FileWatcher(this, fileSystemWatchService, true);
                watcher.start();
            } catch (IOException e) {
                log.error("Failed to start watcher[{}]", this, e);
            }
        }
    }

    @Override
    public void stopWatching() {
        if (watcher != null) {
            try {
                log.debug("Stopping watcher in {}...", this);
                watcher.stop();
                watcher = null;
            } catch (IOException e) {
                log.error("Failed to stop watcher[{}]", this, e);
            }
        }
    }

    @Override
    public void dispose() {
        log.debug("Disposing {}...", this);
        stopWatching();
        log.debug("Disposing {} done", this);
        // Clears the reference even when stopWatching failed and left it set.
        watcher = null;
    }
}
