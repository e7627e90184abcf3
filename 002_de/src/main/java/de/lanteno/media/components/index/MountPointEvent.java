/*
 * Base for mount point events, holding one non-null MountPoint fixed at construction;
 * getMountPoint is final, so subclasses cannot change what it returns.
 */
package de.lanteno.media.components.index;

import static com.google.common.base.Preconditions.checkNotNull;

public class MountPointEvent {
    private final MountPoint mountPoint;

    MountPointEvent(MountPoint mountPoint) {
        checkNotNull(mountPoint);
        this.mountPoint = mountPoint;
    }

    public final MountPoint getMountPoint() {
        return mountPoint;
    }
}
