/*
 * Static factories for mount point events. The added and removed event constructors are
 * package-private, so code outside this package obtains those events only through these methods.
 */
package de.lanteno.media.components.index;

import de.lanteno.content.Path2;

public class MountPointEvents {

  public static MountPointAddedEvent createAddedEvent(MountPoint mountPoint) {
    return new MountPointAddedEvent(mountPoint);
  }

  public static MountPointRemovedEvent createRemovedEvent(MountPoint mountPoint) {
    return new MountPointRemovedEvent(mountPoint);
  }

  public static MountPointStateEvent createStateEvent(MountPoint mountPoint, Path2 path, boolean connected) {
    return new MountPointStateEvent(mountPoint, path, connected);
  }
}
