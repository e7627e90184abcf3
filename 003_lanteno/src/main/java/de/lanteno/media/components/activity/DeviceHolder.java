package de.lanteno.media.components.activity;

import de.lanteno.media.components.index.MountPoint;

/**
 * Wraps one mount point. Holders have no equals of their own, so each holder counts separately in
 * the busy set.
 */
public class DeviceHolder {
  private final MountPoint device;

  public DeviceHolder( MountPoint device ) {
    this.device = device;
  }

  public MountPoint getDevice() {
    return device;
  }
}
