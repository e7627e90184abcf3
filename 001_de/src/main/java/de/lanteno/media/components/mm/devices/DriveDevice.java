/*
 * Describes one Windows drive letter and classifies it as removable, remote or fixed from native
 * queries made once at construction. The constructor gets the bus type and hotplug flags from
 * queryStorageInfo, which makes two DeviceIoControl calls, and gets the drive type from
 * GetDriveType. For removable local drives only, it registers a handle-based device notification
 * on the shared notification window. DeviceChangeHandler compares the resulting HDEVNOTIFY against
 * handle broadcasts to map them back to this drive, and dispose hands that handle back to the same
 * window.
 */
package de.lanteno.media.components.mm.devices;

import static de.lanteno.jni.win32.Dbt.DBTDeviceType.DBT_DEVTYP_HANDLE;
import static de.lanteno.jni.win32.FileApi.DriveType.DRIVE_FIXED;
import static de.lanteno.jni.win32.FileApi.DriveType.DRIVE_REMOTE;
import static de.lanteno.jni.win32.FileApi.fileShareRead;
import static de.lanteno.jni.win32.FileApi.fileShareWrite;
import static de.lanteno.jni.win32.FileApi.openExisting;
import static de.lanteno.jni.win32.Winbase.STORAGE_BUS_TYPE.BusTypeUsb;
import static de.lanteno.jni.win32.Winbase.ioctlStorageGetHotplugInfo;
import static de.lanteno.jni.win32.Winbase.ioctlStorageQueryProperty;

import com.google.common.base.Preconditions;

import de.lanteno.base.Disposable;
import de.lanteno.jni.IntPointer;
import de.lanteno.jni.STDLib;
import de.lanteno.jni.win32.DeviceNotificationWindow;
import de.lanteno.jni.win32.Dbt.DEV_BROADCAST_HANDLE;
import de.lanteno.jni.win32.FileApi;
import de.lanteno.jni.win32.Winbase;
import de.lanteno.jni.win32.Winbase.STORAGE_BUS_TYPE;
import de.lanteno.jni.win32.Winbase.STORAGE_DEVICE_DESCRIPTOR;
import de.lanteno.jni.win32.Winbase.STORAGE_PROPERTY_ID;
import de.lanteno.jni.win32.Winbase.STORAGE_PROPERTY_QUERY;
import de.lanteno.jni.win32.Winuser;
import de.lanteno.jni.win32.Winuser.HDEVNOTIFY;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class DriveDevice implements Disposable {

    private static Logger log = LoggerFactory.getLogger(DriveDevice.class);

    private DeviceNotificationWindow notifier;

    private char letter;
    private final boolean remote;
    private final boolean removable;
    private final boolean fixed;

    /**
     * Stays null for drives that were not registered or whose registration failed, so such drives
     * never match a handle broadcast.
     */
    private HDEVNOTIFY notifyHandle = null;


    DriveDevice(DeviceNotificationWindow notifier, char letter) {

        this.notifier = notifier;
        this.letter = letter;

        StorageDeviceInfo storageInfo = queryStorageInfo(letter);
        // Removable means either a USB bus with device hotplug or hotplug info that reports
        // removable media; for example, a drive reporting BusTypeUsb and DeviceHotplug is
        // removable even if MediaRemovable is 0. If the storage query failed, the drive counts as
        // not removable.
        removable = (storageInfo != null) && ((storageInfo.busType == BusTypeUsb && storageInfo.deviceHotplug)
                                              || storageInfo.removable);

        // GetDriveType needs a root path, so drive E becomes "E:\".
        int driveType = FileApi.GetDriveType(letter + ":\\");
        remote = DRIVE_REMOTE.value() == driveType;
        // The flags exclude each other by construction: a drive already counted removable or
        // remote is never fixed, even if Windows reports DRIVE_FIXED for it.
        fixed = !removable && !remote && DRIVE_FIXED.value() == driveType;

        if (removable && !remote) {
            // Register only removable devices.

            Winuser.HANDLE hFile = FileApi.CreateFile("\\\\.\\" + letter + ":",
                                                      0,
                                                      fileShareRead | fileShareWrite,
                                                      null,
                                                      openExisting,
                                                      0, null);
            try {
                // The structure is filled as a DEV_BROADCAST_HANDLE with its size, the handle
                // device type and the file handle, which is what the notifier registers for.
                DEV_BROADCAST_HANDLE broadcastHandle = STDLib.allocate(DEV_BROADCAST_HANDLE.class).get();
                broadcastHandle.dbch_size((int) DEV_BROADCAST_HANDLE.SIZEOF);
                broadcastHandle.dbch_devicetype(DBT_DEVTYP_HANDLE.value());
                broadcastHandle.dbch_handle(hFile);

                notifyHandle = notifier.registerDeviceNotification(broadcastHandle);
                if (null == notifyHandle) {
                    log.warn("Failed to register {} for device notifications", this);
                }
            } finally {
                if (null != hFile) {
                    Winbase.CloseHandle(hFile);
                }
            }
        }
    }


    char getLetter() {
        return letter;
    }

    boolean isRemote() {
        return remote;
    }

    boolean isRemovable() {
        return removable;
    }

    boolean isFixed() {
        return fixed;
    }

    /**
     * Checks the root path on each call, so it reflects whether the drive is reachable now, unlike
     * the flags fixed at construction.
     */
    boolean exists() {
        return Files.exists(Paths.get(letter + ":\\"));
    }

    HDEVNOTIFY getNotifyHandle() {
        return notifyHandle;
    }

    @Override
    public void dispose() {
        // Stores whatever unregisterDeviceNotification returns in place of the old handle.
        notifyHandle = notifier.unregisterDeviceNotification(notifyHandle);
    }

    /**
     * Returns null when the drive cannot be opened or either query fails; a result is built only
     * when both DeviceIoControl calls succeed, and each failure is logged with GetLastError.
     */
    private static StorageDeviceInfo queryStorageInfo(Character letter) {

        Preconditions.checkNotNull(letter);

        StorageDeviceInfo result = null;

        Winuser.HANDLE handle = FileApi.CreateFile("\\\\.\\" + letter + ":",
                                                   0,
                                                   FileApi.fileShareRead | FileApi.fileShareWrite,
                                                   null,
                                                   FileApi.openExisting,
                                                   0, null);
        if (handle == null) {
            log.warn("Failed to open drive '{}:', error code: {}", letter, Winbase.GetLastError());
        } else {
            IntPointer bytesReturned = IntPointer.allocate();
            STORAGE_PROPERTY_QUERY query = STDLib.allocate(STORAGE_PROPERTY_QUERY.class).get();
            STORAGE_DEVICE_DESCRIPTOR descriptor = STDLib.allocate(STORAGE_DEVICE_DESCRIPTOR.class).get();
            Winbase.STORAGE_HOTPLUG_INFO hotplugInfo = STDLib.allocate(Winbase.STORAGE_HOTPLUG_INFO.class).get();
            try {
                // Only the property id is set; it selects the storage device descriptor, from
                // which the bus type is read.
                query.PropertyId(STORAGE_PROPERTY_ID.StorageDeviceProperty.value());
                int rc1 = Winbase.DeviceIoControl(
                        handle, ioctlStorageQueryProperty,
                        query.ptr, (int) STORAGE_PROPERTY_QUERY.SIZEOF,
                        descriptor.ptr, (int) STORAGE_DEVICE_DESCRIPTOR.SIZEOF,
                        bytesReturned, null
                );
                if (rc1 == 0) {
                    log.warn("ioctl storage query failed for drive '{}:', error code: {}",
                             letter,
                             Winbase.GetLastError());
                } else {
                    STORAGE_BUS_TYPE busType = STORAGE_BUS_TYPE.fromValue(descriptor.BusType());
                    // The hotplug structure carries its own size, which must be set before the
                    // call.
                    hotplugInfo.Size((int) Winbase.STORAGE_HOTPLUG_INFO.SIZEOF);
                    int rc2 = Winbase.DeviceIoControl(
                            handle, ioctlStorageGetHotplugInfo,
                            null, 0,
                            hotplugInfo.ptr, (int) Winbase.STORAGE_HOTPLUG_INFO.SIZEOF,
                            bytesReturned, null
                    );
                    if (rc2 == 0) {
                        log.warn("ioctl get hotplug info failed for drive '{}:', error code: {}",
                                 letter,
                                 Winbase.GetLastError());
                    } else {
                        // The three hotplug fields are native nonzero or zero flags, converted
                        // here to booleans.
                        result = new StorageDeviceInfo(busType,
                                                       hotplugInfo.MediaRemovable() != 0,
                                                       hotplugInfo.MediaHotplug() != 0,
                                                       hotplugInfo.DeviceHotplug() != 0);
                    }
                }
            } finally {
                // Once the handle is open, all four native buffers and the device handle are
                // released on every path, including query failures.
                STDLib.free(bytesReturned);
                STDLib.free(query.ptr);
                STDLib.free(descriptor.ptr);
                STDLib.free(hotplugInfo.ptr);
                Winbase.CloseHandle(handle);
            }
        }
        return result;
    }
}
