/*
 * Event for a newly added mount point, whose toString names that mount point.
 */
package de.lanteno.media.components.index;

public class MountPointAddedEvent extends MountPointEvent {
  MountPointAddedEvent(final MountPoint mountPoint) {
    super(mountPoint);
  }

  @Override
  public String toString() {
    return String.format("[MountPointAddedEvent mountPoint: %s]", getMountPoint());
  }
}
