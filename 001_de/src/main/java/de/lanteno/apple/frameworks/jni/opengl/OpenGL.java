/*
 * Core CGL entry points for choosing a pixel format, creating a context from it, adjusting context
 * parameters, locking, and flushing. A typical sequence fills an attribute IntPointer and calls
 * CGLChoosePixelFormat to get a CGLPixelFormatObj through a Pointer out-parameter. That object
 * then goes to CGLCreateContext along with an optional share context, after which the pixel format
 * is released. Methods that return a status give back the raw CGLError instead of throwing, so
 * callers test for kCGLNoError themselves.
 */
package de.lanteno.apple.frameworks.jni.opengl;

import de.lanteno.jni.IntPointer;
import de.lanteno.jni.Library;
import de.lanteno.jni.NativeHeader;
import de.lanteno.jni.NativeLibrary;
import de.lanteno.jni.NativeType;
import de.lanteno.jni.Pointer;

@NativeLibrary(value = "AppleFrameworks")
@NativeHeader(value = "OpenGL/OpenGL.h")
public class OpenGL extends Library {
    static {
        load(OpenGL.class);
    }

    public static native CGLTypes.CGLError CGLChoosePixelFormat(@NativeType(value = "const CGLPixelFormatAttribute*") IntPointer attribs, Pointer<CGLTypes.CGLPixelFormatObj> pixelFormat, IntPointer numPixelFormats);
    public static native CGLTypes.CGLError CGLDestroyPixelFormat(CGLTypes.CGLPixelFormatObj pixelFormat);
    public static native void CGLReleasePixelFormat(CGLTypes.CGLPixelFormatObj pixelFormat);

    public static native CGLTypes.CGLError CGLCreateContext(CGLTypes.CGLPixelFormatObj pixelFormat, CGLTypes.CGLContextObj share, Pointer<CGLTypes.CGLContextObj> ctx);
    public static native CGLTypes.CGLError CGLDestroyContext(CGLTypes.CGLContextObj ctx);
    public static native void CGLReleaseContext(CGLTypes.CGLContextObj ctx);

    /**
     * params points to one int for most parameters, and to four ints for kCGLCPSwapRectangle.
     */
    public static native CGLTypes.CGLError CGLSetParameter(CGLTypes.CGLContextObj ctx, CGLTypes.CGLContextParameter pname, IntPointer params);
    public static native CGLTypes.CGLError CGLGetParameter(CGLTypes.CGLContextObj ctx, CGLTypes.CGLContextParameter pname, IntPointer params);

    public static native CGLTypes.CGLError CGLLockContext(CGLTypes.CGLContextObj ctx);
    public static native CGLTypes.CGLError CGLUnlockContext(CGLTypes.CGLContextObj ctx);

    public static native CGLTypes.CGLError CGLFlushDrawable(CGLTypes.CGLContextObj ctx);
}
