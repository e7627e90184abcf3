package de.lanteno.apple.frameworks.jni.opengl;

import de.lanteno.jni.IntPointer;
import de.lanteno.jni.Library;
import de.lanteno.jni.NativeAlias;
import de.lanteno.jni.NativeLibrary2;
import de.lanteno.jni.PlatformTarget;
import de.lanteno.jni.Pointer;

/**
 * These are thin bindings, so nothing here throws on failure and every CGLError must be checked by
 * the caller. Out-parameters are Pointer or IntPointer values that the caller supplies.
 */
@NativeLibrary2(name = "AppleFrameworks")
@PlatformTarget(name = "OpenGL/OpenGL.h")
public class OpenGL extends Library {

    static {
        loadLibraries(OpenGL.class);
    }


    /*
    CGL_EXTERN CGLError CGLChoosePixelFormat(const CGLPixelFormatAttribute *attribs,
                                             CGLPixelFormatObj *pix, GLint *npix);
    */
    public static native CGLTypes.CGLError CGLChoosePixelFormat(@NativeAlias(name = "const CGLPixelFormatAttribute*") IntPointer attribs , Pointer<CGLTypes.CGLPixelFormatObj> pix, IntPointer npix);

    /*
    CGL_EXTERN CGLError CGLDestroyPixelFormat(CGLPixelFormatObj pix);

    CGL_EXTERN void CGLReleasePixelFormat(CGLPixelFormatObj pix);
    */
    public static native CGLTypes.CGLError CGLDestroyPixelFormat(CGLTypes.CGLPixelFormatObj pix);
    /**
     * Release a pixel format once it is no longer needed for creating contexts; the wrapper must
     * not be used afterwards.
     */
    public static native void CGLReleasePixelFormat(CGLTypes.CGLPixelFormatObj pix);


    /*
    CGL_EXTERN CGLError CGLCreateContext(CGLPixelFormatObj pix, CGLContextObj share, CGLContextObj *ctx);

    CGL_EXTERN CGLError CGLDestroyContext(CGLContextObj ctx);

    CGL_EXTERN void CGLReleaseContext(CGLContextObj ctx);
    */
    public static native CGLTypes.CGLError CGLCreateContext(CGLTypes.CGLPixelFormatObj pix, CGLTypes.CGLContextObj share, Pointer<CGLTypes.CGLContextObj> ctx);
    /**
     * A context that is destroyed or released must not stay current on any thread or be used
     * through this wrapper again.
     */
    public static native CGLTypes.CGLError CGLDestroyContext(CGLTypes.CGLContextObj ctx);
    public static native void CGLReleaseContext(CGLTypes.CGLContextObj ctx);


    /*
    CGL_EXTERN CGLError CGLSetParameter(CGLContextObj ctx, CGLContextParameter pname, const GLint *params);
    CGL_EXTERN CGLError CGLGetParameter(CGLContextObj ctx, CGLContextParameter pname, GLint *params);
    */
    public static native CGLTypes.CGLError CGLSetParameter(CGLTypes.CGLContextObj ctx, CGLTypes.CGLContextParameter pname, IntPointer params);
    /**
     * params needs room for every GLint the parameter returns, e.g. 2 for
     * kCGLCPSurfaceBackingSize.
     */
    public static native CGLTypes.CGLError CGLGetParameter(CGLTypes.CGLContextObj ctx, CGLTypes.CGLContextParameter pname, IntPointer params);


    /*
    CGL_EXTERN CGLError CGLLockContext(CGLContextObj ctx);
    CGL_EXTERN CGLError CGLUnlockContext(CGLContextObj ctx);
    */
    public static native CGLTypes.CGLError CGLLockContext(CGLTypes.CGLContextObj ctx);
    /**
     * Pair each successful CGLLockContext with this call on the same context, on error paths too.
     */
    public static native CGLTypes.CGLError CGLUnlockContext(CGLTypes.CGLContextObj ctx);

    /*
    CGL_EXTERN CGLError CGLFlushDrawable(CGLContextObj ctx);
    */
    public static native CGLTypes.CGLError CGLFlushDrawable(CGLTypes.CGLContextObj ctx);

}
