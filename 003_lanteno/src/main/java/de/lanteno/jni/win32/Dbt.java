/*
 * Binds the Windows device-broadcast message codes, device types and DEV_BROADCAST structures.
 * Both enums take their numbers from the native value() and map numbers back by scanning values().
 * Each struct class wraps a native pointer, exposes its fields through native getter and setter
 * pairs, and reads its byte size once into SIZEOF. The header's dbch_devicetype, passed to
 * DBTDeviceType.fromValue, tells which wider structure a broadcast holds.
 */
package de.lanteno.jni.win32;

import de.lanteno.jni.IntEnum;
import de.lanteno.jni.Library;
import de.lanteno.jni.NativeAlias;
import de.lanteno.jni.NativeOnly;
import de.lanteno.jni.PlatformTarget;
import de.lanteno.jni.PlatformTargets;
import de.lanteno.jni.Struct;

import java.util.List;

@PlatformTargets({
        @PlatformTarget(name = "Windows.h"),
        @PlatformTarget(name = "Dbt.h")
})
public class Dbt extends Library {

    @PlatformTargets({
            @PlatformTarget(name = "Windows.h"),
            @PlatformTarget(name = "Dbt.h")
    })
    public enum DBTMessage implements IntEnum<DBTMessage> {

        // Constant order has no meaning for the numbers, which come only from value().
        DBT_CONFIGCHANGECANCELED,
        DBT_CONFIGCHANGED,
        DBT_CUSTOMEVENT,
        DBT_DEVICEARRIVAL,
        DBT_DEVICEQUERYREMOVE,
        DBT_DEVICEQUERYREMOVEFAILED,
        DBT_DEVICEREMOVECOMPLETE,
        DBT_DEVICEREMOVEPENDING,
        DBT_DEVICETYPESPECIFIC,
        DBT_DEVNODES_CHANGED,
        DBT_QUERYCHANGECONFIG,
        DBT_USERDEFINED;

        @Override
        public native int value();

        // Scans linearly and returns the first constant whose native value equals the argument.
        // Unknown numbers give null, so callers must handle null.
        public static DBTMessage fromValue(int value) {
            for(DBTMessage msg : DBTMessage.values()) {
                if(msg.value() == value) {
                    return msg;
                }
            }
            return null;
        }
    }

    @PlatformTargets({
            @PlatformTarget(name = "Windows.h"),
            @PlatformTarget(name = "Dbt.h")
    })
    public enum DBTDeviceType implements IntEnum<DBTDeviceType> {

        // Names the device type a broadcast header reports.
        DBT_DEVTYP_DEVICEINTERFACE,
        DBT_DEVTYP_HANDLE,
        DBT_DEVTYP_OEM,
        DBT_DEVTYP_PORT,
        DBT_DEVTYP_VOLUME;

        @Override
        public native int value();

        // Same scan as DBTMessage.fromValue; a type number that is not listed here gives null.
        public static DBTDeviceType fromValue(int value) {
            for(DBTDeviceType type : DBTDeviceType.values()) {
                if(type.value() == value) {
                    return type;
                }
            }
            return null;
        }
    }


    // The common header: each struct below also starts with size, device type and reserved fields.
    @PlatformTargets({
            @PlatformTarget(name = "Windows.h"),
            @PlatformTarget(name = "Dbt.h")
    })
    public static class DEV_BROADCAST_HDR extends Struct<DEV_BROADCAST_HDR> {

        // Only subclasses and this package can wrap a pointer directly.
        protected DEV_BROADCAST_HDR(long pointer) {
            super(pointer);
        }

        // Each getter reads straight from native memory at the wrapped pointer, and each
        // same-named setter writes there; nothing is cached in Java.
        public native int dbch_size();

        public native void dbch_size(@NativeAlias(name = "DWORD") int value);

        public native int dbch_devicetype();

        public native void dbch_devicetype(@NativeAlias(name = "DWORD") int value);

        public native int dbch_reserved();

        public native void dbch_reserved(@NativeAlias(name = "DWORD") int value);

        // Evaluated once into SIZEOF while the class initializes, so the native side must be
        // loadable by then.
        @NativeOnly
        private static native long SIZEOF();
        public static final long SIZEOF = DEV_BROADCAST_HDR.SIZEOF();
    }

    // A volume arrival or removal broadcast whose unit mask marks the affected drives.
    @PlatformTargets({
            @PlatformTarget(name = "Windows.h"),
            @PlatformTarget(name = "Dbt.h")
    })
    public static class DEV_BROADCAST_VOLUME extends Struct<DEV_BROADCAST_VOLUME> {

        protected DEV_BROADCAST_VOLUME(long pointer) {
            super(pointer);
        }

        public native int dbcv_size();

        public native void dbcv_size(@NativeAlias(name = "DWORD") int value);

        public native int dbcv_devicetype();

        public native void dbcv_devicetype(@NativeAlias(name = "DWORD") int value);

        public native int dbcv_reserved();

        public native void dbcv_reserved(@NativeAlias(name = "DWORD") int value);

        public native int dbcv_unitmask();

        public native void dbcv_unitmask(@NativeAlias(name = "DWORD") int value);

        // Bit 0 stands for A, so a mask of 5 (binary 101) gives [A, C]. The list is built fresh on
        // each call.
        public List<Character> dbcv_unitlist() {
            return FileApi.toDriveLetters(dbcv_unitmask());
        }

        // The raw flag bits are returned unchanged.
        public native int dbcv_flags();

        public native void dbcv_flags(@NativeAlias(name = "DWORD") int value);

        @NativeOnly
        private static native long SIZEOF();

        public static final long SIZEOF = DEV_BROADCAST_VOLUME.SIZEOF();
    }

    // A device-interface broadcast carrying a class GUID and a device name.
    @PlatformTargets({
            @PlatformTarget(name = "Windows.h"),
            @PlatformTarget(name = "Dbt.h")
    })
    public static class DEV_BROADCAST_DEVICEINTERFACE extends Struct<DEV_BROADCAST_DEVICEINTERFACE> {

        protected DEV_BROADCAST_DEVICEINTERFACE(long pointer) {
            super(pointer);
        }

        public native int dbcc_size();

        public native void dbcc_size(@NativeAlias(name = "DWORD") int value);

        public native int dbcc_devicetype();

        public native void dbcc_devicetype(@NativeAlias(name = "DWORD") int value);

        public native int dbcc_reserved();

        public native void dbcc_reserved(@NativeAlias(name = "DWORD") int value);

        // Returns the GUID as a Guiddef wrapper; the setter writes one back.
        public native Guiddef.GUID dbcc_classguid();

        public native void dbcc_classguid(Guiddef.GUID value);

        // Read-only: no setter is declared for the name.
        public native String dbcc_name();

        @NativeOnly
        private static native long SIZEOF();

        public static final long SIZEOF = DEV_BROADCAST_DEVICEINTERFACE.SIZEOF();
    }

    // A handle broadcast carrying the device handle, the notification handle and an event GUID.
    @PlatformTargets({
            @PlatformTarget(name = "Windows.h"),
            @PlatformTarget(name = "Dbt.h")
    })
    public static class DEV_BROADCAST_HANDLE extends Struct<DEV_BROADCAST_HANDLE> {

        protected DEV_BROADCAST_HANDLE(long pointer) {
            super(pointer);
        }

        public native int dbch_size();

        public native void dbch_size(@NativeAlias(name = "DWORD") int value);

        public native int dbch_devicetype();

        public native void dbch_devicetype(@NativeAlias(name = "DWORD") int value);

        public native int dbch_reserved();

        public native void dbch_reserved(@NativeAlias(name = "DWORD") int value);

        public native Winuser.HANDLE dbch_handle();

        public native void dbch_handle(Winuser.HANDLE value);

        // Read-only, unlike dbch_handle, which also has a setter.
        public native Winuser.HDEVNOTIFY dbch_hdevnotify();

        public native Guiddef.GUID dbch_eventguid();

        public native void dbch_eventguid(Guiddef.GUID value);

        @NativeOnly
        private static native long SIZEOF();

        // Read once, like the other structs' SIZEOF.
        public static final long SIZEOF = DEV_BROADCAST_HANDLE.SIZEOF();
    }
}
