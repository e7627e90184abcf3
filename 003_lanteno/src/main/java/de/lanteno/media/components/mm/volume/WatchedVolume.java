/*
 * Ties a LogicalDrive to an indexed local file item and owns at most one VolumeWatcher for it.
 * onRegistered starts the watcher unless watching is globally disabled, and onReleased stops it.
 * WindowMessageHandler calls both as devices are locked, dismounted or removed.
 */
package de.lanteno.media.components.mm.volume;

import de.lanteno.inject.event.EventBroker;
import de.lanteno.media.components.config.ConfigLoader;
import de.lanteno.media.components.index.LocalFileItem;
import de.lanteno.media.components.index.ProviderType;

import jakarta.annotation.Nullable;

import java.io.IOException;

class WatchedVolume extends LocalFileItem {
    private final EventBroker eventBroker;
    private final LogicalDrive logicalDrive;
    private VolumeWatcher watcher;

    WatchedVolume(EventBroker eventBroker,
                  ConfigLoader configLoader,
                  LogicalDrive logicalDrive,
                  String contentDirPattern,
                  String key,
                  String label,
                  String uuid,
                  @Nullable ProviderType providerType,
                  boolean autoMountEnabled,
                  boolean isVolatile) {
        // All item attributes come from the drive; the first flag is true for drive-letter drives
        // and false for UNC ones.
        super(
                logicalDrive.getWindowsPath(),
                contentDirPattern,
                key,
                label,
                uuid,
                providerType,
                !logicalDrive.isUnc(),
                logicalDrive.isRemovable(),
                logicalDrive.isFixed(),
                logicalDrive.isRemote(),
                autoMountEnabled,
                isVolatile,
                configLoader
        );
        this.eventBroker = eventBroker;
        this.logicalDrive = logicalDrive;
    }

    public LogicalDrive getLogicalDrive() {
        return logicalDrive;
    }

    @Override
    public void onRegistered() {
        // Watching is on unless the system property turns it off globally.
        if (Boolean.getBoolean("mountpoint.disableFileWatchers")) {
            logger.info("File system watcher disabled for {}, file system watching globally suppressed: {}",
                    this, Boolean.getBoolean("mountpoint.disableFileWatchers"));
            return;
        }

        // The null check keeps repeated registrations from starting a second watcher. The watcher
        // is assigned before start, so after a failed start it stays set and onReleased still
        // calls stop on it.
        if (watcher == null) {
            try {
                watcher = new VolumeWatcher(this, eventBroker, true);
                watcher.start();
            } catch (IOException e) {
                logger.error("Failed to start watcher[{}]", this, e);
            }
        }
    }

    @Override
    public void onReleased() {
        if (watcher != null) {
            try {
                logger.debug("Stopping watcher in {}...", this);
                watcher.stop();
                // Cleared only after stop succeeds, so the next onRegistered can start a fresh watcher.
                watcher = null;
            } catch (IOException e) {
                logger.error("Failed to stop watcher[{}]", this, e);
            }
        }
    }

    @Override
    public void dispose() {
        logger.debug("Disposing {}...", this);
        onReleased();
        logger.debug("Disposing {} done", this);
        // Unlike onReleased, this clears the field even when stop failed.
        watcher = null;
    }
}
