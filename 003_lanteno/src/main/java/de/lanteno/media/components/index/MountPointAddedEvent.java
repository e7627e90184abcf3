/*
 * Announces a newly added mount point. It is built through MountPointEvents, and toString prints
 * that mount point.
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
