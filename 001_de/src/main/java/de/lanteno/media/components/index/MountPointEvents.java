/*
 * Static factories for the added, removed and path-changed events. The event constructors are
 * package-private, so these public methods let code outside the package create them; each passes
 * its arguments straight through.
 */
package de.lanteno.media.components.index;

import de.lanteno.content.FsPath;

public class MountPointEvents {

  public static MountPointAddedEvent createAddedEvent(final MountPoint mountPoint) {
    return new MountPointAddedEvent(mountPoint);
  }

  public static MountPointRemovedEvent createRemovedEvent(final MountPoint mountPoint) {
    return new MountPointRemovedEvent(mountPoint);
  }

  public static PathChangedEvent createPathChangedEvent(final MountPoint mountPoint,
      final FsPath relativePath, boolean recursive) {
    return new PathChangedEvent(mountPoint, relativePath, recursive);
  }

}
