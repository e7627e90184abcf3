/*
 * Binds Win32 functions from Windows.h and WinIoCtl.h to Java through the Library native-binding
 * base: error lookup, event handles and waits, application restart registration, LocalFree and
 * DeviceIoControl. Each header constant is read by a private @Constant native and cached in a
 * public static final during class initialization, so callers compare plain ints. The nested
 * Struct classes wrap a native address (peer), expose field getters and setters as native methods,
 * and report their C size through SIZEOF so callers can size DeviceIoControl buffers. The two
 * nested enums carry their native enumerator values and map raw ints back to constants.
 */
package de.lanteno.jni.win32;

import de.lanteno.jni.Constant;
import de.lanteno.jni.Include;
import de.lanteno.jni.Includes;
import de.lanteno.jni.IntPointer;
import de.lanteno.jni.Library;
import de.lanteno.jni.NativeType;
import de.lanteno.jni.Pointer;
import de.lanteno.jni.SizeOf;
import de.lanteno.jni.Struct;
import de.lanteno.jni.IntEnum;

@Includes(value = {@Include(value = "Windows.h"), @Include(value = "WinIoCtl.h")})
public class Winbase extends Library {
    
    // The native body yields the header macro's value; it stays private so callers use the cached
    // field below instead of crossing JNI on every read.
    @Constant private static native int MAX_PATH();
    
    public static final int maxPath = Winbase.MAX_PATH();
    
    // Returns the calling thread's last Win32 error code; it must be read right after the failing
    // call, before another Win32 call can overwrite it, as freeLocal does.
    public static native int GetLastError();
    
    @Constant private static native int RESTART_NO_CRASH();
    
    public static final int restartNoCrash = Winbase.RESTART_NO_CRASH();
    
    @Constant private static native int RESTART_NO_HANG();
    
    public static final int restartNoHang = Winbase.RESTART_NO_HANG();
    
    @Constant private static native int RESTART_NO_PATCH();
    
    public static final int restartNoPatch = Winbase.RESTART_NO_PATCH();
    
    @Constant private static native int RESTART_NO_REBOOT();
    
    public static final int restartNoReboot = Winbase.RESTART_NO_REBOOT();
    
    @Constant private static native int WAIT_ABANDONED();
    
    public static final int waitAbandoned = Winbase.WAIT_ABANDONED();
    
    @Constant private static native int WAIT_OBJECT_0();
    
    public static final int waitObject0 = Winbase.WAIT_OBJECT_0();
    
    @Constant private static native int WAIT_TIMEOUT();
    
    public static final int waitTimeout = Winbase.WAIT_TIMEOUT();
    
    @Constant private static native int WAIT_FAILED();
    
    public static final int waitFailed = Winbase.WAIT_FAILED();
    
    // Returns a handle to the new event, which is meant for WaitForSingleObject and is released
    // with CloseHandle; manualReset and initialState are Win32 BOOLs, so pass 0 or nonzero.
    public static native @NativeType(value = "HMODULE") Pointer<?> CreateEvent(
            @NativeType(value = "LPSECURITY_ATTRIBUTES ") Pointer<?> attributes,
            @NativeType(value = "BOOL") int manualReset,
            @NativeType(value = "BOOL") int initialState,
            @NativeType(value = "LPCTSTR") String name
            );
    
    // The result is compared against waitObject0, waitTimeout, waitAbandoned and waitFailed; on
    // waitFailed the cause is read from GetLastError.
    public static native int WaitForSingleObject(@NativeType(value = "HANDLE") Pointer<?> handle, int millis);
    
    public static native int CloseHandle(@NativeType(value = "HANDLE") Pointer<?> handle);
    
    public static native @NativeType(value = "HANDLE") Pointer<?> GetModuleHandle(@NativeType(value = "LPCTSTR") String moduleName);
    
    /** Releases the given handle with LocalFree; always returns null. */
    public static Pointer<?> freeLocal(Pointer<?> ptr) {
        // A null pointer or a zero peer means nothing was allocated, so the call is skipped and no
        // error is raised.
        if (ptr != null && ptr.getPeer() != 0) {
            Pointer<?> ret = LocalFree(ptr);
            // LocalFree returns NULL on success and the handle itself on failure, so any non-null
            // result is turned into an HResultException carrying the thread's last error.
            if (ret != null) {
                throw new HResultException(GetLastError());
            }
        }
        return null;
    }
    
    private static native Pointer<?> LocalFree(
            @NativeType(value = "HLOCAL") Pointer<?> handle);
    
    // flags combines the restartNo* constants; the returned int is the native result code, passed
    // through unchecked.
    public static native int RegisterApplicationRestart(
            @NativeType(value = "PCWSTR") String commandLineArgs,
            @NativeType(value = "DWORD") int flags);
    
    public static native int UnregisterApplicationRestart();
    
    @Constant private static native int FSCTL_LOCK_VOLUME();
    
    public static final int fsctlLockVolume = Winbase.FSCTL_LOCK_VOLUME();
    
    @Constant private static native int FSCTL_DISMOUNT_VOLUME();
    
    public static final int fsctlDismountVolume = Winbase.FSCTL_DISMOUNT_VOLUME();
    
    @Constant private static native int IOCTL_STORAGE_MEDIA_REMOVAL();
    
    public static final int ioctlStorageMediaRemoval = Winbase.IOCTL_STORAGE_MEDIA_REMOVAL();
    
    @Constant private static native int IOCTL_STORAGE_EJECT_MEDIA();
    
    public static final int ioctlStorageEjectMedia = Winbase.IOCTL_STORAGE_EJECT_MEDIA();
    
    @Constant private static native int IOCTL_STORAGE_QUERY_PROPERTY();
    
    public static final int ioctlStorageQueryProperty = Winbase.IOCTL_STORAGE_QUERY_PROPERTY();
    
    // Sends the control code (for example ioctlStorageQueryProperty) to the device; the buffer
    // sizes must match the structs behind the pointers, such as their SIZEOF, and the byte count
    // written to the output is stored in lpBytesReturned.
    public static native int DeviceIoControl(
            @NativeType(value = "HANDLE") Winuser.HANDLE hDevice,
            @NativeType(value = "DWORD") int dwIoControlCode,
            @NativeType(value = "LPVOID") Pointer<?> lpInBuffer,
            @NativeType(value = "DWORD") int nInBufferSize,
            @NativeType(value = "LPVOID") Pointer<?> lpOutBuffer,
            @NativeType(value = "DWORD") int nOutBufferSize,
            @NativeType(value = "LPDWORD") IntPointer lpBytesReturned,
            @NativeType(value = "LPOVERLAPPED") Pointer<?> lpOverlapped
            );
    
    @Constant private static native int IOCTL_STORAGE_GET_HOTPLUG_INFO();
    
    public static final int ioctlStorageGetHotplugInfo = Winbase.IOCTL_STORAGE_GET_HOTPLUG_INFO();

    // value() is native, so each constant carries the header's enumerator value rather than
    // relying on its Java ordinal.
    @Includes(value = {@Include(value = "Windows.h"), @Include(value = "WinIoCtl.h")})
    public static enum STORAGE_BUS_TYPE implements de.lanteno.jni.IntEnum<STORAGE_BUS_TYPE> {
        BusTypeUnknown,
        BusTypeScsi,
        BusTypeAtapi,
        BusTypeAta,
        BusType1394,
        BusTypeSsa,
        BusTypeFibre,
        BusTypeUsb,
        BusTypeRAID,
        BusTypeiScsi,
        BusTypeSas,
        BusTypeSata,
        BusTypeSd,
        BusTypeMmc,
        BusTypeVirtual,
        BusTypeFileBackedVirtual,
        BusTypeMax,
        BusTypeMaxReserved;
        @Override public native int value();
    
        // Scans every constant and returns the first whose native value equals id; an id with no
        // matching enumerator yields null, so callers must check before use.
        public static STORAGE_BUS_TYPE fromValue(int id) {
            for (STORAGE_BUS_TYPE t : values()) {
                if (t.value() == id) {
                    return t;
                }
            }
            return null;
        }
    }

    // Input structure for ioctlStorageMediaRemoval: PreventMediaRemoval set to nonzero locks the
    // media in the drive, zero releases it.
    @Includes(value = {@Include(value = "Windows.h"), @Include(value = "WinIoCtl.h")})
    public static class PREVENT_MEDIA_REMOVAL extends Struct<PREVENT_MEDIA_REMOVAL> {
    
        protected PREVENT_MEDIA_REMOVAL(long peer) {
            super(peer);
        }
    
        // The C sizeof of the struct, fetched once at class load into SIZEOF.
        @SizeOf private static native long SIZEOF();
    
        public static final long SIZEOF = PREVENT_MEDIA_REMOVAL.SIZEOF();

        public native byte PreventMediaRemoval();
        public native void PreventMediaRemoval(@NativeType(value = "BOOLEAN") byte prevent);
    }

    // Output header for ioctlStorageQueryProperty; only the BusType field is exposed, holding a
    // raw STORAGE_BUS_TYPE value that STORAGE_BUS_TYPE.fromValue converts.
    @Includes(value = {@Include(value = "Windows.h"), @Include(value = "WinIoCtl.h")})
    public static class STORAGE_DEVICE_DESCRIPTOR
            extends Struct<STORAGE_DEVICE_DESCRIPTOR> {
    
        protected STORAGE_DEVICE_DESCRIPTOR(long peer) {
            super(peer);
        }
    
        @SizeOf private static native long SIZEOF();
    
        public static final long SIZEOF = STORAGE_DEVICE_DESCRIPTOR.SIZEOF();

        public native int BusType();
        public native void BusType(@NativeType(value = "STORAGE_BUS_TYPE") int busType);
    }

    // Output structure for ioctlStorageGetHotplugInfo; the UCHAR flags are read as Java bytes.
    @Includes(value = {@Include(value = "Windows.h"), @Include(value = "WinIoCtl.h")})
    public static class STORAGE_HOTPLUG_INFO extends Struct<STORAGE_HOTPLUG_INFO> {
    
        protected STORAGE_HOTPLUG_INFO(long peer) {
            super(peer);
        }
    
        @SizeOf private static native long SIZEOF();
    
        public static final long SIZEOF = STORAGE_HOTPLUG_INFO.SIZEOF();

        // Size is the structure's byte length as stored in its native Size field.
        public native int Size();
        public native void Size(@NativeType(value = "UINT") int bufferSize);

        public native byte MediaRemovable();
        public native void MediaRemovable(@NativeType(value = "UCHAR") byte mediaRemovable);

        public native byte MediaHotplug();
        public native void MediaHotplug(@NativeType(value = "UCHAR") byte mediaHotplug);

        public native byte DeviceHotplug();
        public native void DeviceHotplug(@NativeType(value = "UCHAR") byte deviceHotplug);

    }

    // Identifies which property a STORAGE_PROPERTY_QUERY asks for; value() supplies the header's
    // number for PropertyId.
    @Includes(value = {@Include(value = "Windows.h"), @Include(value = "WinIoCtl.h")})
    public static enum STORAGE_PROPERTY_ID implements IntEnum<STORAGE_PROPERTY_ID> {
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
        @Override public native int value();
    
        // Same linear lookup as STORAGE_BUS_TYPE.fromValue, returning null for an unknown id.
        public static STORAGE_PROPERTY_ID fromValue(int id) {
            for (STORAGE_PROPERTY_ID t : values()) {
                if (t.value() == id) {
                    return t;
                }
            }
            return null;
        }
    
    }

    // Input structure for ioctlStorageQueryProperty, passed as lpInBuffer with SIZEOF as
    // nInBufferSize.
    @Includes(value = {@Include(value = "Windows.h"), @Include(value = "WinIoCtl.h")})
    public static class STORAGE_PROPERTY_QUERY extends Struct<STORAGE_PROPERTY_QUERY> {
    
        protected STORAGE_PROPERTY_QUERY(long peer) {
            super(peer);
        }
    
        @SizeOf private static native long SIZEOF();
    
        public static final long SIZEOF = STORAGE_PROPERTY_QUERY.SIZEOF();

        // PropertyId takes a raw STORAGE_PROPERTY_ID value, usually from value() of an enum
        // constant.
        public native int PropertyId();
        public native void PropertyId(
                @NativeType(value = "STORAGE_PROPERTY_ID") int propertyId
                );

        public native int QueryType();
        public native void QueryType(
                @NativeType(value = "STORAGE_QUERY_TYPE") int queryType
                );
    }
}
