/*
 * Java view of a native source-frame struct at a given address, with native accessors for the
 * pixel base pointer, row byte count, pixel format code, width and height.
 */
package de.lanteno.prores;

import de.lanteno.jni.CType;
import de.lanteno.jni.Include;
import de.lanteno.jni.Includes;
import de.lanteno.jni.NativeFunction;
import de.lanteno.jni.Pointer;
import de.lanteno.jni.Struct;

@Includes(value = {
        @Include(value = "stdbool.h"), @Include(value = "ProResEncoder.h")

})
public class PRSourceFrame extends Struct<PRSourceFrame> {
    
    // Size read once from native code during class initialization.
    public static final long SIZEOF = SIZEOF();

    PRSourceFrame(final long address) {
        super(address);
    }

    public native Pointer<?> baseAddr();
    
    public native void baseAddr(@CType(value = "const void*")Pointer<?> baseAddr);
    
    public native int rowBytes();
    
    public native void rowBytes(int rowBytes);
    
    public native int format();
    
    // Takes the raw integer code of the native pixel format type, not a Java enum.
    public native void format(@CType(value="PRPixelFormat")int format);
    
    public native int width();
    
    public native void width(int width);
    
    public native int height();
    
    public native void height(int height);
    
    @NativeFunction()
    private static native long SIZEOF();

}
