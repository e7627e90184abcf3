/*
 * Binds Windows kernel and storage-control functions, constants and structs for Java callers. Each
 * public constant is filled once, when the class initializes, from a private native getter of the
 * same base name, so its value comes from the native side rather than a Java literal. The struct
 * wrappers expose their native size and field accessors over a peer address, and the enums map
 * native integer values back to constants by linear search. freeLocalMemory wraps LocalFree and
 * turns a failed free into an HResultException built from GetLastError; Wincrypt relies on it to
 * release buffers that Windows hands back.
 */
package de.lanteno.jni.win32;

import de.lanteno.jni.IntEnum;
import de.lanteno.jni.IntPointer;
import de.lanteno.jni.Library;
import de.lanteno.jni.NativeAlias;
import de.lanteno.jni.NativeFunction;
import de.lanteno.jni.NativeOnly;
import de.lanteno.jni.Pointer;
import de.lanteno.jni.PlatformTarget;
import de.lanteno.jni.PlatformTargets;
import de.lanteno.jni.Struct;

@PlatformTargets(value = {
        @PlatformTarget(name = "Windows.h"),
        @PlatformTarget(name = "WinIoCtl.h")
        })
public class Winbase extends Library {

    // Private getter whose only role is to seed MAX_PATH_LENGTH below; the same
    // getter-then-constant pair repeats for every value from here through the IOCTL codes.
    @NativeFunction
    private static native int MAX_PATH();

    // These initializers run in textual order during static initialization, so if any native
    // getter fails, the class fails to initialize and every later use of it throws.
    public static final int MAX_PATH_LENGTH = MAX_PATH();

    @NativeFunction
    private static native int RESTART_NO_CRASH();

    public static final int RESTART_NO_CRASH_VALUE = RESTART_NO_CRASH();

    @NativeFunction
    private static native int RESTART_NO_HANG();

    // The RESTART_NO_ values are bit flags and may be OR-ed together as the flags argument of
    // RegisterApplicationRestart.
    public static final int RESTART_NO_HANG_VALUE = RESTART_NO_HANG();

    @NativeFunction
    private static native int RESTART_NO_PATCH();

    public static final int RESTART_NO_PATCH_VALUE = RESTART_NO_PATCH();

    @NativeFunction
    private static native int RESTART_NO_REBOOT();

    public static final int RESTART_NO_REBOOT_VALUE = RESTART_NO_REBOOT();

    @NativeFunction
    private static native int WAIT_ABANDONED();

    // WaitForSingleObject's int result is compared against these four WAIT_ values; only on
    // WAIT_FAILED does GetLastError hold the reason.
    public static final int WAIT_ABANDONED_VALUE = WAIT_ABANDONED();

    @NativeFunction
    private static native int WAIT_OBJECT_0();

    public static final int WAIT_OBJECT_0_VALUE = WAIT_OBJECT_0();

    @NativeFunction
    private static native int WAIT_TIMEOUT();

    public static final int WAIT_TIMEOUT_VALUE = WAIT_TIMEOUT();

    @NativeFunction
    private static native int WAIT_FAILED();

    public static final int WAIT_FAILED_VALUE = WAIT_FAILED();

    @NativeFunction
    private static native int FSCTL_LOCK_VOLUME();

    // The FSCTL and IOCTL codes go into DeviceIoControl's controlCode, each paired with a buffer
    // layout: IOCTL_STORAGE_MEDIA_REMOVAL takes PREVENT_MEDIA_REMOVAL,
    // IOCTL_STORAGE_QUERY_PROPERTY takes STORAGE_PROPERTY_QUERY in and fills
    // STORAGE_DEVICE_DESCRIPTOR out, and IOCTL_STORAGE_GET_HOTPLUG_INFO fills
    // STORAGE_HOTPLUG_INFO.
    public static final int FSCTL_LOCK_VOLUME_CODE = FSCTL_LOCK_VOLUME();

    @NativeFunction
    private static native int FSCTL_DISMOUNT_VOLUME();

    public static final int FSCTL_DISMOUNT_VOLUME_CODE = FSCTL_DISMOUNT_VOLUME();

    @NativeFunction
    private static native int IOCTL_STORAGE_MEDIA_REMOVAL();

    public static final int IOCTL_STORAGE_MEDIA_REMOVAL_CODE = IOCTL_STORAGE_MEDIA_REMOVAL();

    @NativeFunction
    private static native int IOCTL_STORAGE_EJECT_MEDIA();

    public static final int IOCTL_STORAGE_EJECT_MEDIA_CODE = IOCTL_STORAGE_EJECT_MEDIA();

    @NativeFunction
    private static native int IOCTL_STORAGE_QUERY_PROPERTY();

    public static final int IOCTL_STORAGE_QUERY_PROPERTY_CODE = IOCTL_STORAGE_QUERY_PROPERTY();

    @NativeFunction
    private static native int IOCTL_STORAGE_GET_HOTPLUG_INFO();

    public static final int IOCTL_STORAGE_GET_HOTPLUG_INFO_CODE = IOCTL_STORAGE_GET_HOTPLUG_INFO();

    // Reads the calling thread's last error code, so it has to be called right after the failing
    // native call, before any other call can overwrite it.
    public static native int GetLastError();

    // Returns the new event's handle as a Pointer, to be waited on with WaitForSingleObject and
    // released with CloseHandle; the BOOL arguments take 0 for false and any nonzero int for true.
    @NativeAlias(name = "HMODULE")
    public static native Pointer<?> CreateEvent(
            @NativeAlias(name = "LPSECURITY_ATTRIBUTES ") Pointer<?> eventAttributes,
            @NativeAlias(name = "BOOL") int manualReset,
            @NativeAlias(name = "BOOL") int initialState,
            @NativeAlias(name = "LPCTSTR") String name);

    public static native int WaitForSingleObject(@NativeAlias(name = "HANDLE") Pointer<?> handle,
                                                 int milliseconds);

    // Returns nonzero on success and zero on failure, like the other BOOL-returning calls here.
    public static native int CloseHandle(@NativeAlias(name = "HANDLE") Pointer<?> handle);

    @NativeAlias(name = "HANDLE")
    public static native Pointer<?> GetModuleHandle(@NativeAlias(name = "LPCTSTR") String moduleName);

    // Returns an HRESULT rather than a BOOL, so success is tested by its sign, not by nonzero.
    public static native int RegisterApplicationRestart(@NativeAlias(name = "PCWSTR") String commandLine,
                                                        @NativeAlias(name = "DWORD") int flags);

    public static native int UnregisterApplicationRestart();

    // The device is a Winuser.HANDLE rather than a plain Pointer; each buffer size should be the
    // SIZEOF of the struct placed in that buffer, and on success bytesReturned receives the count
    // written to outBuffer.
    public static native int DeviceIoControl(@NativeAlias(name = "HANDLE") Winuser.HANDLE device,
                                             @NativeAlias(name = "DWORD") int controlCode,
                                             @NativeAlias(name = "LPVOID") Pointer<?> inBuffer,
                                             @NativeAlias(name = "DWORD") int inBufferSize,
                                             @NativeAlias(name = "LPVOID") Pointer<?> outBuffer,
                                             @NativeAlias(name = "DWORD") int outBufferSize,
                                             @NativeAlias(name = "LPDWORD") IntPointer bytesReturned,
                                             @NativeAlias(name = "LPOVERLAPPED") Pointer<?> overlapped
    );
    /**
     * Frees memory with LocalFree; null and zero pointers are ignored.
     * Throws if LocalFree fails.
     */
    public static Pointer<?> freeLocalMemory(Pointer<?> pointer) {
        // The clauses short-circuit: a null or zero-peer pointer returns null without calling
        // LocalFree at all, and a null result from LocalFree counts as success, so only a non-null
        // result reaches the throw.
        if (pointer == null ||  pointer.getPeer() == 0 || LocalFree(pointer) == null) {
            return null;
        } else {
            // GetLastError is read straight after the failed LocalFree, before anything else can
            // replace the error code.
            throw new HResultException(Winbase.GetLastError());
        }
    }

    // Private, so callers reach it only through freeLocalMemory with its null handling and failure
    // check.
    private static native Pointer<?> LocalFree(
            @NativeAlias(name = "HLOCAL") Pointer<?> memory);

    @PlatformTargets(value = {
            @PlatformTarget(name = "Windows.h"),
            @PlatformTarget(name = "WinIoCtl.h")
    })
    public static class STORAGE_PROPERTY_QUERY extends Struct<STORAGE_PROPERTY_QUERY> {

        // Read from native code when this nested class initializes, so it matches the compiled
        // struct size; pass it as the matching buffer size to DeviceIoControl.
        public static final long SIZEOF = STORAGE_PROPERTY_QUERY.SIZEOF();

        @NativeOnly private static native long SIZEOF();

        protected STORAGE_PROPERTY_QUERY(long peer) {
            super(peer);
        }

        // Returns the raw int; STORAGE_PROPERTY_ID.fromValue maps it back and yields null for ids
        // outside the enum.
        public native int PropertyId();

        public native void PropertyId(@NativeAlias(name = "STORAGE_PROPERTY_ID") int propertyId);

        public native int QueryType();

        public native void QueryType(@NativeAlias(name = "STORAGE_QUERY_TYPE") int queryType);
    }

    @PlatformTargets(value = {
            @PlatformTarget(name = "Windows.h"),
            @PlatformTarget(name = "WinIoCtl.h")
    })
    public static class PREVENT_MEDIA_REMOVAL extends Struct<PREVENT_MEDIA_REMOVAL> {

        public static final long SIZEOF = PREVENT_MEDIA_REMOVAL.SIZEOF();

        @NativeOnly private static native long SIZEOF();

        protected PREVENT_MEDIA_REMOVAL(long peer) {
            super(peer);
        }

        public native byte PreventMediaRemoval();

        public native void PreventMediaRemoval(@NativeAlias(name = "BOOLEAN") byte prevent);
    }

    @PlatformTargets(value = {
            @PlatformTarget(name = "Windows.h"),
            @PlatformTarget(name = "WinIoCtl.h")
    })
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

        @Override
        public native int value();

        // Calls the native value() once per constant in declaration order until one matches; the
        // first match wins, and null comes back when val matches none, so callers must handle
        // null.
        public static STORAGE_PROPERTY_ID fromValue(int val) {
            for (STORAGE_PROPERTY_ID id : STORAGE_PROPERTY_ID.values()) {
                if (id.value() == val) {
                    return id;
                }
            }
            return null;
        }
    }

    @PlatformTargets(value = {
            @PlatformTarget(name = "Windows.h"),
            @PlatformTarget(name = "WinIoCtl.h")
    })
    public static class STORAGE_DEVICE_DESCRIPTOR extends Struct<STORAGE_DEVICE_DESCRIPTOR> {

        public static final long SIZEOF = STORAGE_DEVICE_DESCRIPTOR.SIZEOF();

        @NativeOnly private static native long SIZEOF();

        protected STORAGE_DEVICE_DESCRIPTOR(long peer) {
            super(peer);
        }

        public native int BusType();

        public native void BusType(@NativeAlias(name = "STORAGE_BUS_TYPE") int type);
    }

    @PlatformTargets(value = {
            @PlatformTarget(name = "Windows.h"),
            @PlatformTarget(name = "WinIoCtl.h")
    })
    public static enum STORAGE_BUS_TYPE implements IntEnum<STORAGE_BUS_TYPE> {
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

        @Override
        public native int value();

        // Same scan as STORAGE_PROPERTY_ID.fromValue: first match wins, and a bus code with no
        // listed constant yields null.
        public static STORAGE_BUS_TYPE fromValue(int val) {
            for (STORAGE_BUS_TYPE id : STORAGE_BUS_TYPE.values()) {
                if (id.value() == val) {
                    return id;
                }
            }
            return null;
        }
    }

    @PlatformTargets(value = {
            @PlatformTarget(name = "Windows.h"),
            @PlatformTarget(name = "WinIoCtl.h")
    })
    public static class STORAGE_HOTPLUG_INFO extends Struct<STORAGE_HOTPLUG_INFO> {

        public static final long SIZEOF = STORAGE_HOTPLUG_INFO.SIZEOF();

        @NativeOnly private static native long SIZEOF();

        protected STORAGE_HOTPLUG_INFO(long peer) {
            super(peer);
        }

        public native int Size();

        public native void Size(@NativeAlias(name = "UINT") int size);

        public native byte MediaRemovable();

        public native void MediaRemovable(@NativeAlias(name = "UCHAR") byte removable);

        public native byte MediaHotplug();

        public native void MediaHotplug(@NativeAlias(name = "UCHAR") byte hotplug);

        public native byte DeviceHotplug();

        public native void DeviceHotplug(@NativeAlias(name = "UCHAR") byte hotplug);

    }


}
