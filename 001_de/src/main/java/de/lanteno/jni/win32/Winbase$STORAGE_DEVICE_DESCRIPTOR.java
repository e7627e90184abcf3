package de.lanteno.jni.win32;

import de.lanteno.jni.Include;
import de.lanteno.jni.Includes;
import de.lanteno.jni.NativeType;
import de.lanteno.jni.SizeOf;
import de.lanteno.jni.Struct;

@Includes(value = {@Include(value = "Windows.h"), @Include(value = "WinIoCtl.h")})
public class Winbase$STORAGE_DEVICE_DESCRIPTOR
        extends Struct<Winbase$STORAGE_DEVICE_DESCRIPTOR> {
    
    // Wraps native memory at peer; it does not allocate.
    protected Winbase$STORAGE_DEVICE_DESCRIPTOR(long peer) {
        super(peer);
    }
    
    @SizeOf private static native long SIZEOF();
    
    public static final long SIZEOF = Winbase$STORAGE_DEVICE_DESCRIPTOR.SIZEOF();

    // The bus type is a raw int. Map it with STORAGE_BUS_TYPE.fromValue, which may return null.
    public native int BusType();
    public native void BusType(@NativeType(value = "STORAGE_BUS_TYPE") int busType);
}
