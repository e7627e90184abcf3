package de.lanteno.jni.win32;

import de.lanteno.jni.Include;
import de.lanteno.jni.Includes;
import de.lanteno.jni.NativeType;
import de.lanteno.jni.SizeOf;
import de.lanteno.jni.Struct;

@Includes(value = {@Include(value = "Windows.h"), @Include(value = "WinIoCtl.h")})
public class Winbase$STORAGE_HOTPLUG_INFO extends Struct<Winbase$STORAGE_HOTPLUG_INFO> {
    
    protected Winbase$STORAGE_HOTPLUG_INFO(long peer) {
        super(peer);
    }
    
    // Native struct size, usable as the output buffer size for ioctlStorageGetHotplugInfo.
    @SizeOf private static native long SIZEOF();
    
    public static final long SIZEOF = Winbase$STORAGE_HOTPLUG_INFO.SIZEOF();

    // The size the structure reports for itself.
    public native int Size();
    public native void Size(@NativeType(value = "UINT") int bufferSize);

    // The three UCHAR flags are read as bytes, where any nonzero value means true.
    public native byte MediaRemovable();
    public native void MediaRemovable(@NativeType(value = "UCHAR") byte mediaRemovable);

    public native byte MediaHotplug();
    public native void MediaHotplug(@NativeType(value = "UCHAR") byte mediaHotplug);

    public native byte DeviceHotplug();
    public native void DeviceHotplug(@NativeType(value = "UCHAR") byte deviceHotplug);

}
