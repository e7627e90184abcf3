/*
 * Event for a newly added mount point; a MountPoint starts its file-system watcher when it
 * receives one naming itself.
 */
package de.lanteno.media.components.index;

public class MountPointAddedEvent extends MountPointEvent {
    MountPointAddedEvent(MountPoint mountPoint) {
        super(mountPoint);
    }

    @Override
    public String toString() {
        return String.format("[MountPointAddedEvent mountPoint: %s]", getMountPoint());
    }
}
