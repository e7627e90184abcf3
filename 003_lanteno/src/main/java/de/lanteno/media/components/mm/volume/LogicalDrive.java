/*
 * Describes one Windows volume, reached either by a drive letter or by a UNC path, and classifies
 * it as remote, removable or fixed. The UNC constructor asks only GetDriveType. The drive-letter
 * constructor also opens the volume device and runs two storage IOCTLs through queryDriveInfo to
 * learn the bus type and hotplug flags. For local removable drives it registers a handle-type
 * device notification with the WindowMessageLoop and keeps the returned handle, which dispose
 * unregisters. The path getters render the same root in Windows or forward-slash form.
 */
package de.lanteno.media.components.mm.volume;

import com.google.common.base.Preconditions;

import de.lanteno.base.Disposable;
import de.lanteno.base.TextUtils;
import de.lanteno.inject.debug.DebugMode;
import de.lanteno.jni.IntPointer;
import de.lanteno.jni.STDLib;
import de.lanteno.jni.win32.Dbt;
import de.lanteno.jni.win32.FileApi;
import de.lanteno.jni.win32.WindowMessageLoop;
import de.lanteno.jni.win32.Winbase;
import de.lanteno.jni.win32.Winuser;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.slf4j.Logger;
import org.slf4j.event.Level;

class LogicalDrive implements Disposable {
    protected static Logger log = DebugMode.getLogger(LogicalDrive.class, Level.DEBUG);

    /**
     * May be null; the drive-letter constructor then skips registration, so notifyHandle stays
     * null and dispose never touches this field.
     */
    private final WindowMessageLoop deviceNotifier;
    /**
     * Zero for UNC drives; isUnc tests path, not this field.
     */
    private final char driveLetter;
    private final String path;
    private final boolean remote;
    private final boolean removable;
    private final boolean fixed;
    /**
     * Non-null only after registerDeviceNotification succeeded; WindowMessageHandler matches
     * incoming handle notifications against it.
     */
    private Winuser.HDEVNOTIFY notifyHandle = null;

    /**
     * A UNC drive is never removable or fixed; only the remote flag comes from the system, queried
     * with the slash-terminated form of the path.
     */
    LogicalDrive(WindowMessageLoop deviceNotifier, String uncPath) {
        Preconditions.checkNotNull(uncPath, "UNC path must not be null");
        this.deviceNotifier = deviceNotifier;
        this.driveLetter = 0;
        this.path = TextUtils.appendIfMissing(uncPath, "/");
        this.removable = false;
        this.fixed = false;
        int drivetype = FileApi.GetDriveType(path);
        log.debug("Got drive type {} for UNC path {}", drivetype, path);
        this.remote = FileApi.DriveType.DRIVE_REMOTE.value() == drivetype;
    }

    LogicalDrive(WindowMessageLoop deviceNotifier, char driveLetter) {
        this.deviceNotifier = deviceNotifier;
        this.driveLetter = driveLetter;
        this.path = null;
        DriveInfo driveInfo = queryDriveInfo(driveLetter);
        // Null info, from an open or IOCTL failure, makes the drive non-removable. Otherwise a USB
        // disk reporting device hotplug is removable, a drive with removable media is removable on
        // any bus, and a SATA disk with neither flag is not.
        this.removable = (driveInfo != null) &&
                ((driveInfo.busType == Winbase.STORAGE_BUS_TYPE.BusTypeUsb && driveInfo.deviceHotplug) || driveInfo.mediaRemovable);
        int drivetype = FileApi.GetDriveType("" + driveLetter + ":\\");
        this.remote = FileApi.DriveType.DRIVE_REMOTE.value() == drivetype;
        // Removable and remote are excluded first, so a USB hotplug disk that Windows reports as
        // DRIVE_FIXED counts only as removable.
        this.fixed = !removable && !remote && FileApi.DriveType.DRIVE_FIXED.value() == drivetype;
        if (removable && !remote) {
            // Opens the volume device, for drive E the name \\.\E:, with access 0, which allows
            // querying the device without reading or writing it.
            Winuser.HANDLE handle = FileApi.CreateFile("\\\\.\\" + driveLetter + ":",
                    0,
                    FileApi.fileShareRead | FileApi.fileShareWrite,
                    null,
                    FileApi.openExisting,
                    0, null);
            try {
                // dbch_size and dbch_devicetype tell the system which DEV_BROADCAST variant the
                // buffer holds.
                Dbt.DEV_BROADCAST_HANDLE devBroadcastHandle = STDLib.allocate(Dbt.DEV_BROADCAST_HANDLE.class).get();
                devBroadcastHandle.dbch_size((int) Dbt.DEV_BROADCAST_HANDLE.SIZEOF);
                devBroadcastHandle.dbch_devicetype(Dbt.DBTDeviceType.DBT_DEVTYP_HANDLE.value());
                devBroadcastHandle.dbch_handle(handle);
                if (deviceNotifier != null) {
                    notifyHandle = deviceNotifier.registerDeviceNotification(devBroadcastHandle);
                    if (notifyHandle == null) {
                        log.warn("Failed to register {} for device notifications", getDriveLetter());
                    }
                }
            } finally {
                // The device handle is closed whether or not registration succeeded; a failed
                // CreateFile leaves it null and nothing is closed.
                if (handle != null) {
                    Winbase.CloseHandle(handle);
                }
            }
        }
    }

    boolean isUnc() {
        return path != null;
    }

    char getDriveLetter() {
        return driveLetter;
    }

    public String getPath() {
        return path;
    }

    /**
     * For UNC each slash is swapped, so "//srv/media/" becomes "\\srv\media\"; drive 'E' gives
     * "E:\".
     */
    public String getWindowsPath() {
        return isUnc() ? getPath().replace("/", "\\") : getDriveLetter() + ":\\";
    }

    /**
     * Forward-slash form: the stored UNC path unchanged, or "E:/" for drive 'E'.
     */
    public String getNormalizedPath() {
        return isUnc() ? getPath() : getDriveLetter() + ":/";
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
     * Tests the root directory through NIO, using the stored UNC path or the letter followed by
     * ":\".
     */
    boolean exists() {
        return Files.exists(Paths.get(isUnc() ? path : driveLetter + ":\\"));
    }

    Winuser.HDEVNOTIFY getNotifyHandle() {
        return notifyHandle;
    }

    @Override
    public void dispose() {
        log.debug("Disposing logical drive {}...", driveLetter);
        // Only registered drives are unregistered; the field takes whatever
        // unregisterDeviceNotification returns.
        if (notifyHandle != null) {
            notifyHandle = deviceNotifier.unregisterDeviceNotification(notifyHandle);
        }
        log.debug("Disposing logical drive {} done", driveLetter);
    }

    /**
     * Opens the volume device, reads a STORAGE_DEVICE_DESCRIPTOR for the bus type and a
     * STORAGE_HOTPLUG_INFO for the hotplug flags, and returns null when the open or either IOCTL
     * fails, logging GetLastError each time.
     */
    private static DriveInfo queryDriveInfo(Character driveLetter) {
        Preconditions.checkNotNull(driveLetter);
        Winuser.HANDLE hDriveRoot = FileApi.CreateFile("\\\\.\\" + driveLetter + ":",
                0,
                FileApi.fileShareRead | FileApi.fileShareWrite,
                null,
                FileApi.openExisting,
                0, null);
        // Returning before the try keeps the finally block from closing a null handle.
        if (hDriveRoot == null) {
            log.warn("Failed to open drive '{}:', error code: {}", driveLetter, Winbase.GetLastError());
            return null;
        }

        IntPointer bytesReturnedPtr = IntPointer.allocate();
        // Native buffers for the IOCTL input and outputs; all are freed in the finally block on
        // every path past the open, including failed IOCTLs.
        Winbase.STORAGE_PROPERTY_QUERY storage_propery_query = STDLib.allocate(Winbase.STORAGE_PROPERTY_QUERY.class).get();
        Winbase.STORAGE_DEVICE_DESCRIPTOR storage_device_descriptor = STDLib.allocate(Winbase.STORAGE_DEVICE_DESCRIPTOR.class).get();
        Winbase.STORAGE_HOTPLUG_INFO storage_hotplug_info = STDLib.allocate(Winbase.STORAGE_HOTPLUG_INFO.class).get();
        try {
            // StorageDeviceProperty selects the device descriptor; only PropertyId is set on the
            // query.
            storage_propery_query.PropertyId(Winbase.STORAGE_PROPERTY_ID.StorageDeviceProperty.value());
            int deviceIoControlResult = Winbase.DeviceIoControl(
                    hDriveRoot,  // IN       HANDLE       volume HANDLE
                    Winbase.ioctlStorageQueryProperty,  // IN       DWORD        dwIoControlCode
                    storage_propery_query.ptr,// IN       LPVOID       lpInBuffer
                    (int) Winbase.STORAGE_PROPERTY_QUERY.SIZEOF,  // IN       DWORD        nInBufferSize
                    storage_device_descriptor.ptr,  // OUT      LPVOID       lpOutBuffer
                    (int) Winbase.STORAGE_DEVICE_DESCRIPTOR.SIZEOF,  // IN       DWORD        nOutBufferSize
                    bytesReturnedPtr,  // OUT      LPDWORD      lpBytesReturned
                    null);  // IN       LPOVERLAPPED lpOverlapped
            if (deviceIoControlResult == 0) {
                log.warn("ioctl storage query failed for drive '{}:', error code: {}", driveLetter, Winbase.GetLastError());
                return null;
            }

            // The bus type is copied out before the second call, which reuses the handle and the
            // bytes-returned pointer.
            Winbase.STORAGE_BUS_TYPE storage_bus_type = Winbase.STORAGE_BUS_TYPE.fromValue(storage_device_descriptor.BusType());
            // The hotplug IOCTL takes no input; it writes into the structure whose Size field is
            // set here.
            storage_hotplug_info.Size((int) Winbase.STORAGE_HOTPLUG_INFO.SIZEOF);
            deviceIoControlResult = Winbase.DeviceIoControl(
                    hDriveRoot,  // IN       HANDLE       volume HANDLE
                    Winbase.ioctlStorageGetHotplugInfo, // IN       DWORD        dwIoControlCode
                    null,  // IN       LPVOID       lpInBuffer
                    0,  // IN       DWORD        nInBufferSize
                    storage_hotplug_info.ptr,  // OUT      LPVOID       lpOutBuffer
                    (int) Winbase.STORAGE_HOTPLUG_INFO.SIZEOF,  // IN       DWORD        nOutBufferSize
                    bytesReturnedPtr,  // OUT      LPDWORD      lpBytesReturned
                    null);  // IN       LPOVERLAPPED lpOverlapped
            if (deviceIoControlResult == 0) {
                log.warn("ioctl get hotplug info failed for drive '{}:', error code: {}", driveLetter, Winbase.GetLastError());
                return null;
            }
            // Any nonzero flag value becomes true.
            return new DriveInfo(storage_bus_type, 0 != storage_hotplug_info.MediaRemovable(), 0 != storage_hotplug_info.MediaHotplug(), 0 != storage_hotplug_info.DeviceHotplug());
        } finally {
            STDLib.release(bytesReturnedPtr);
            STDLib.freeStruct(storage_propery_query);
            STDLib.freeStruct(storage_device_descriptor);
            STDLib.freeStruct(storage_hotplug_info);
            Winbase.CloseHandle(hDriveRoot);
        }
    }

    /**
     * Immutable result of queryDriveInfo, read by the drive-letter constructor.
     */
    static class DriveInfo {
        final Winbase.STORAGE_BUS_TYPE busType;
        final boolean mediaRemovable;
        final boolean mediaHotplug;
        final boolean deviceHotplug;

        private DriveInfo(Winbase.STORAGE_BUS_TYPE busType, boolean mediaRemovable, boolean mediaHotplug, boolean deviceHotplug) {
            this.busType = busType;
            this.mediaRemovable = mediaRemovable;
            this.mediaHotplug = mediaHotplug;
            this.deviceHotplug = deviceHotplug;
        }
    }
}
