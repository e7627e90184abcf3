/*
 * Adapts a DriveDevice to a LocalMountPoint rooted at its drive letter, so drive E gives "E:\",
 * and takes the removable, fixed and remote flags from the device. onRegistered and onReleased
 * start and stop a FileSystemWatcher that posts change events to the event bus.
 * DeviceChangeHandler calls them as the drive is locked, dismounted or released.
 */
package de.lanteno.media.components.mm.devices;

import de.lanteno.support.events.EventBus;
import de.lanteno.media.components.index.LocalMountPoint;
import de.lanteno.media.components.index.MountStatus;

import java.io.IOException;

class DriveVolume extends LocalMountPoint {

    private EventBus eventSink;
    private DriveDevice drive;

    private FileSystemWatcher watcher;

    DriveVolume(EventBus eventSink,
                DriveDevice drive,
                String uuid,
                String internalName,
                String label,
                String name,
                boolean hidden,
                boolean truecrypt,
                boolean bitlocker) {
        super(drive.getLetter() + ":\\", uuid, internalName, label, name,
              drive.isRemovable(),
              drive.isFixed(),
              hidden, drive.isRemote(), truecrypt, bitlocker);
        this.eventSink = eventSink;
        this.drive = drive;
    }

    public DriveDevice getDrive() {
        return drive;
    }

    @Override
    public MountStatus getMountStatus() {
        return MountStatus.NOT_SUPPORTED;
    }

    @Override
    public void onRegistered() {
        // Repeated calls keep a single watcher; after a failed start the field is cleared, so the
        // next call tries again.
        if (watcher == null) {
            try {
                watcher = new FileSystemWatcher(this, eventSink);
                watcher.start();
            } catch (IOException e) {
                logger.error("Failed to start watcher[{}]", this, e);
                watcher = null;
            }
        }
    }

    @Override
    public void onReleased() {
        if (watcher != null) {
            try {
                // The field is cleared only after stop succeeds; if stop throws, the old watcher
                // stays and onRegistered will not replace it.
                watcher.stop();
                watcher = null;
            } catch (IOException e) {
                logger.error("Failed to stop watcher[{}]", this, e);
            }
        }
    }

    @Override
    public void dispose() {

        logger.debug("Disposing {}", this);

        onReleased();
        watcher = null;
    }
}
