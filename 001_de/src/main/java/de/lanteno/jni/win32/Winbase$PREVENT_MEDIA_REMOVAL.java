package de.lanteno.jni.win32;

import de.lanteno.jni.Include;
import de.lanteno.jni.Includes;
import de.lanteno.jni.NativeType;
import de.lanteno.jni.SizeOf;
import de.lanteno.jni.Struct;

@Includes(value = {@Include(value = "Windows.h"), @Include(value = "WinIoCtl.h")})
public class Winbase$PREVENT_MEDIA_REMOVAL extends Struct<Winbase$PREVENT_MEDIA_REMOVAL> {
    
    protected Winbase$PREVENT_MEDIA_REMOVAL(long peer) {
        super(peer);
    }
    
    // The size comes from the native compiler, so pass it as the input buffer size for
    // ioctlStorageMediaRemoval.
    @SizeOf private static native long SIZEOF();
    
    public static final long SIZEOF = Winbase$PREVENT_MEDIA_REMOVAL.SIZEOF();

    // A nonzero byte locks the media in the drive, and zero releases it.
    public native byte PreventMediaRemoval();
    public native void PreventMediaRemoval(@NativeType(value = "BOOLEAN") byte prevent);
}
