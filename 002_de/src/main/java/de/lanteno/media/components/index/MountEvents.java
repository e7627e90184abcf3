/*
 * Public static factories for mount point events. The added and removed event constructors are
 * package-private, while these methods are public. Each factory passes its arguments to the event
 * unchanged.
 */
package de.lanteno.media.components.index;

import de.lanteno.content.FsPath;

public class MountEvents {
    public static MountPointAddedEvent createAddedEvent(MountPoint mountPoint) {
        return new MountPointAddedEvent(mountPoint);
    }
    public static MountPointRemovedEvent createRemovedEvent(MountPoint mountPoint) {
        return new MountPointRemovedEvent(mountPoint);
    }
    public static PathChangedEvent createChangeEvent(MountPoint mountPoint, FsPath path, boolean recursive) {
        return new PathChangedEvent(mountPoint, path, recursive);
    }
}
