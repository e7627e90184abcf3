/*
 * Attaches one plane of an IOSurface as the image of a GL texture target in a CGL context, and
 * turns error codes into exceptions. texImageFromIOSurface unwraps each enum argument to its
 * glEnum int, calls the private native binding, and checks the CGLError it returns.
 */
package de.lanteno.apple.frameworks.jni.opengl;

import de.lanteno.apple.frameworks.jni.iosurface.IOSurfaceAPI;
import de.lanteno.jni.Imports;
import de.lanteno.jni.Labeled;
import de.lanteno.jni.NativeLibrary2;
import de.lanteno.jni.NativeLoader;
import de.lanteno.media.av.opengl.GlException;
import de.lanteno.media.av.opengl.GlPixelFormat;
import de.lanteno.media.av.opengl.InternalFormat;
import de.lanteno.media.av.opengl.PixelType;
import de.lanteno.media.av.opengl.TextureTarget;

@NativeLibrary2(library = "libAppleFrameworks")
@Imports(value = "OpenGL/CGLIOSurface.h")
public class CGLIOSurface extends NativeLoader {

    static {
        load(CGLIOSurface.class);
    }

    public static void texImageFromIOSurface(CGLTypes.CGLContextObj context, TextureTarget target, InternalFormat internalFormat, int width, int height,
            GlPixelFormat format, PixelType type, IOSurfaceAPI.IOSurfaceRef ioSurface, int plane) {
        CGLTypes.CGLError error = CGLTexImageIOSurface2D(context, target.glEnum, internalFormat.glEnum, width, height, format.glEnum, type.glEnum, ioSurface, plane);
        // Any result other than kCGLNoError stops with a GlException whose message is the
        // constant's name, for example kCGLBadValue.
        if (error != CGLTypes.CGLError.kCGLNoError) {
            throw new GlException(error.name());
        }
    }

    /**
     * Private, so callers go through the checked wrapper, which passes GL values already unwrapped
     * to plain ints.
     */
    private static native CGLTypes.CGLError CGLTexImageIOSurface2D(CGLTypes.CGLContextObj ctx, @Labeled(value = "GLenum") int target,
            @Labeled(value = "GLenum") int internalFormat, @Labeled(value = "GLsizei") int width, @Labeled(value = "GLsizei") int height,
            @Labeled(value = "GLenum") int format, @Labeled(value = "GLenum") int type, IOSurfaceAPI.IOSurfaceRef ioSurfaceRef,
            @Labeled(value = "GLuint") int plane);
}
