/*
 * Base event carrying one non-null mount point; a null argument fails with NullPointerException,
 * and subclasses add details such as a changed path.
 */
package de.lanteno.media.components.index;

import com.google.common.base.Preconditions;

/**
 * Base class for MountPointRegistry Events
 */
public class MountPointEvent {

  private final MountPoint mountPoint;

  MountPointEvent(final MountPoint mountPoint) {
    Preconditions.checkNotNull(mountPoint);
    this.mountPoint = mountPoint;
  }

  public final MountPoint getMountPoint() {
    return mountPoint;
  }

}
