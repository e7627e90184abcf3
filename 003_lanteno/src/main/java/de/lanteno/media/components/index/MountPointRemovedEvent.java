/*
 * Announces a removed mount point. It is created by MountPointEvents.createRemovedEvent and adds
 * nothing to its base.
 */
package de.lanteno.media.components.index;

public class MountPointRemovedEvent extends MountPointEvent {

  MountPointRemovedEvent(MountPoint mountPoint) {
    super(mountPoint);
  }
}
