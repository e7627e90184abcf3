package de.lanteno.media.components.activity;

/**
 * Attribute keys for ActivityDescriptor maps. ActivityManager casts the values under the two
 * device-busy keys to DeviceHolder.
 */
public final class  ActivityKeys {
  public  static final String OUTPUT_RESOURCES = "outputResources";
  public static final String TARGET_DEVICE_BUSY = "targetDeviceBusy";
  public static final String SOURCE_DEVICE_BUSY = "sourceDeviceBusy";
  public static final String RESULT = "result";
  public static final String OFFLOADING_FAILURE_HOLDER = "offloadingFailureHolder";

}
