/*
 * Event marking a mount point's removal; it adds nothing to the base event.
 */
package de.lanteno.media.components.index;

public class MountPointRemovedEvent extends MountPointEvent {
    MountPointRemovedEvent(MountPoint mountPoint) {
        super(mountPoint);
    }
}
