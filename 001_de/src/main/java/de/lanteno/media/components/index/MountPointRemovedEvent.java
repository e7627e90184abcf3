/*
 * Event for a mount point that was unregistered, carrying no extra data.
 */
package de.lanteno.media.components.index;

public class MountPointRemovedEvent extends MountPointEvent {

  MountPointRemovedEvent(final MountPoint mountPoint) {
    super(mountPoint);
  }

}
