/*
 * Declares native bindings for the CGL pixel-format and context life cycle. A pixel format is
 * chosen from an attribute list, and a context is created from it. The context is then used with
 * the parameter, locking and flushing calls, and is finally destroyed or released. Every call here
 * that returns a CGLError leaves the check to its caller.
 */
package de.lanteno.apple.frameworks.jni.opengl;

import de.lanteno.jni.Imports;
import de.lanteno.jni.IntPointer;
import de.lanteno.jni.Labeled;
import de.lanteno.jni.NativeLibrary2;
import de.lanteno.jni.NativeLoader;
import de.lanteno.jni.Pointer;

@NativeLibrary2(library = "libAppleFrameworks")
@Imports(value = "OpenGL/OpenGL.h")
public class OpenGL extends NativeLoader {

    static {
        load(OpenGL.class);
    }

    /**
     * attribs holds the attribute values; the chosen format is written into pix and the number of
     * its virtual screens into npix.
     */
    public native static CGLTypes.CGLError CGLChoosePixelFormat(@Labeled(value = "const CGLPixelFormatAttribute*") IntPointer attribs,
            Pointer<CGLTypes.CGLPixelFormatObj> pix, IntPointer npix);

    public native static CGLTypes.CGLError CGLDestroyPixelFormat(CGLTypes.CGLPixelFormatObj pix);
    public native static void CGLReleasePixelFormat(CGLTypes.CGLPixelFormatObj pix);

    public native static CGLTypes.CGLError CGLCreateContext(CGLTypes.CGLPixelFormatObj pix, CGLTypes.CGLContextObj share, Pointer<CGLTypes.CGLContextObj> ctx);
    public native static CGLTypes.CGLError CGLDestroyContext(CGLTypes.CGLContextObj ctx);
    public native static void CGLReleaseContext(CGLTypes.CGLContextObj ctx);

    public native static CGLTypes.CGLError CGLSetParameter(CGLTypes.CGLContextObj ctx, CGLTypes.CGLContextParameter pname, IntPointer params);
    public native static CGLTypes.CGLError CGLGetParameter(CGLTypes.CGLContextObj ctx, CGLTypes.CGLContextParameter pname, IntPointer params);

    /**
     * Lock and unlock calls are paired around work on a context that several threads use.
     */
    public native static CGLTypes.CGLError CGLLockContext(CGLTypes.CGLContextObj ctx);
    public native static CGLTypes.CGLError CGLUnlockContext(CGLTypes.CGLContextObj ctx);

    public native static CGLTypes.CGLError CGLFlushDrawable(CGLTypes.CGLContextObj ctx);
}
