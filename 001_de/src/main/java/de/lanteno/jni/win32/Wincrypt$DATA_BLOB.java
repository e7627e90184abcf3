package de.lanteno.jni.win32;

import de.lanteno.jni.BytePointer;
import de.lanteno.jni.Include;
import de.lanteno.jni.Includes;
import de.lanteno.jni.NativeType;
import de.lanteno.jni.SizeOf;
import de.lanteno.jni.Struct;

@Includes(value = {@Include(value = "Windows.h"), @Include(value = "Wincrypt.h")})
public class Wincrypt$DATA_BLOB extends Struct<Wincrypt$DATA_BLOB> {
    
    protected Wincrypt$DATA_BLOB(long peer) {
        super(peer);
    }
    
    @SizeOf private static native long SIZEOF();
    
    public static final long SIZEOF = Wincrypt$DATA_BLOB.SIZEOF();

    // A DWORD read as an int, so lengths above Integer.MAX_VALUE would appear negative.
    public native int cbData();
    public native void cbData(@NativeType(value = "DWORD") int len);

    // The struct does not own this buffer, so it must be freed separately from the struct.
    public native BytePointer pbData();
    public native void pbData(@NativeType(value = "BYTE*") BytePointer pbData);
}
