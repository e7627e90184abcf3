package de.lanteno.media.components.activity;

import de.lanteno.media.components.index.MountPoint;

/**
 * Published by ActivityManager when a mount point gets its first busy holder (true) or loses its
 * last one (false).
 */
public class DeviceBusyEvent {
  private final MountPoint device;
  private final boolean busy;

  public DeviceBusyEvent( MountPoint device, boolean busy ) {
    this.device = device;
    this.busy = busy;
  }

  public MountPoint getDevice() {
    return device;
  }

  public boolean isBusy() {
    return busy;
  }
}
