/*
 * Java view of a native encoding-parameter struct at a given address, with native getter and
 * setter pairs for codec type, interlace mode and alpha preservation.
 */
package de.lanteno.prores;

import de.lanteno.jni.CType;
import de.lanteno.jni.Include;
import de.lanteno.jni.Includes;
import de.lanteno.jni.NativeFunction;
import de.lanteno.jni.Struct;

@Includes(value = {
        @Include(value = "stdbool.h"), @Include(value = "ProResEncoder.h")

})
public class PREncodingParams extends Struct<PREncodingParams> {
    
    // Struct size fetched once from native code when the class initializes, so the native library
    // must already be loaded by then.
    public static final long SIZEOF = SIZEOF();

    PREncodingParams(final long address) {
        super(address);
    }
    
    public native int proResType();
    
    public native void proResType(@CType(value="PRCodecType")int proResType);
    
    public native int interlaceMode();
    
    public native void interlaceMode(@CType(value="PRInterlaceMode")int interlaceMode);

    public native boolean preserveAlpha();
    
    public native void preserveAlpha(@CType(value="bool")boolean preserveAlpha);

    @NativeFunction()
    private static native long SIZEOF();

}
