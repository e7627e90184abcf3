/*
 * Immutable holder of the bus type and hotplug flags that DriveDevice.queryStorageInfo reads for
 * one drive.
 */
package de.lanteno.media.components.mm.devices;

import de.lanteno.jni.win32.Winbase.STORAGE_BUS_TYPE;

class StorageDeviceInfo {

    final STORAGE_BUS_TYPE busType;
    /**
     * Taken from MediaRemovable in the hotplug info, not from the device descriptor.
     */
    final boolean removable;
    final boolean mediaHotplug;
    final boolean deviceHotplug;

    StorageDeviceInfo(STORAGE_BUS_TYPE busType, boolean removable, boolean mediaHotplug, boolean deviceHotplug) {
        this.busType = busType;
        this.removable = removable;
        this.mediaHotplug = mediaHotplug;
        this.deviceHotplug = deviceHotplug;
    }
}
