package de.lanteno.media.components.index;

public enum MountStatus {
  OK,

  /**
   * Device is busy
   */
  DEVICE_BUSY,
  ERROR,
  /**
   * Returned by MountPoint.getMountStatus unless a subclass overrides it.
   */
  NOT_SUPPORTED;
}
