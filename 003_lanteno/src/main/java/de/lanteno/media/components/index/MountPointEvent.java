/*
 * Base event that carries one mount point, which must be non-null; subclasses mark mount points
 * that were added or removed.
 */
package de.lanteno.media.components.index;

import com.google.common.base.Preconditions;

public class MountPointEvent {

  private final MountPoint mountPoint;

  MountPointEvent(MountPoint mountPoint) {
    Preconditions.checkNotNull(mountPoint);
    this.mountPoint = mountPoint;
  }

  public final MountPoint getMountPoint() {
    return mountPoint;
  }
}
