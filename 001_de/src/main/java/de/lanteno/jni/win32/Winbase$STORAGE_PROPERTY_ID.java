package de.lanteno.jni.win32;

import de.lanteno.jni.Include;
import de.lanteno.jni.Includes;
import de.lanteno.jni.IntEnum;

@Includes(value = {@Include(value = "Windows.h"), @Include(value = "WinIoCtl.h")})
public enum Winbase$STORAGE_PROPERTY_ID implements IntEnum<Winbase$STORAGE_PROPERTY_ID> {
    StorageDeviceProperty,
    StorageAdapterProperty,
    StorageDeviceIdProperty,
    StorageDeviceUniqueIdProperty,
    StorageDeviceWriteCacheProperty,
    StorageMiniportProperty,
    StorageAccessAlignmentProperty,
    StorageDeviceSeekPenaltyProperty,
    StorageDeviceTrimProperty,
    StorageDeviceWriteAggregationProperty,
    StorageDeviceDeviceTelemetryProperty,
    StorageDeviceLBProvisioningProperty,
    StorageDevicePowerProperty,
    StorageDeviceCopyOffloadProperty,
    StorageDeviceResiliencyProperty,
    StorageDeviceMediumProductType;
    // Native values, not ordinals, identify each property, so adding or reordering constants does
    // not shift them.
    @Override public native int value();
    
    public static Winbase$STORAGE_PROPERTY_ID fromValue(int id) {
        for (Winbase$STORAGE_PROPERTY_ID t : values()) {
            if (t.value() == id) {
                return t;
            }
        }
        // An id with no matching constant yields null, so callers must check before use.
        return null;
    }
    
}
