/*
 * Attaches a plane of an IOSurface to an OpenGL texture, passing only the surface handle through
 * Java and never its pixels. The public method unwraps the target, format and type enums to their
 * GL constants and calls the private native binding. Any returned code other than kCGLNoError
 * becomes a GlException named after the error.
 */
package de.lanteno.apple.frameworks.jni.opengl;

import de.lanteno.apple.frameworks.jni.iosurface.IOSurfaceAPI;
import de.lanteno.jni.Library;
import de.lanteno.jni.NativeAlias;
import de.lanteno.jni.NativeLibrary2;
import de.lanteno.jni.PlatformTarget;
import de.lanteno.media.av.opengl.GlException;
import de.lanteno.media.av.opengl.InternalFormat;
import de.lanteno.media.av.opengl.PixelFormat;
import de.lanteno.media.av.opengl.PixelType;
import de.lanteno.media.av.opengl.TextureTarget;

@NativeLibrary2(name = "AppleFrameworks")
@PlatformTarget(name = "OpenGL/CGLIOSurface.h")

public class CGLIOSurface extends Library {

    static {
        // Loads the native library when the class is first used, before the native call can be
        // made.
        loadLibraries(CGLIOSurface.class);
    }

    /*
    CGL_EXTERN CGLError CGLTexImageIOSurface2D(CGLContextObj ctx, GLenum target, GLenum internal_format, GLsizei width, GLsizei height, GLenum format, GLenum type, IOSurfaceRef ioSurface, GLuint plane);
    */

    public static void uploadIOSurfaceTexture(CGLTypes.CGLContextObj ctx, TextureTarget textureTarget, InternalFormat internalFormat, int width, int height, PixelFormat pixelFormat, PixelType pixelType, IOSurfaceAPI.IOSurfaceRef ioSurface, int plane) {
        // The surface is attached to whatever texture is currently bound to target in ctx, so that
        // texture must be bound first; plane selects which plane of a multi-plane surface is used.
        CGLTypes.CGLError error = CGLTexImageIOSurface2D( ctx, textureTarget.value, internalFormat.value, width, height, pixelFormat.value, pixelType.value, ioSurface, plane);
        // For example, a kCGLBadValue result throws a GlException whose message is "kCGLBadValue".
        if(error != CGLTypes.CGLError.kCGLNoError) {
            throw new GlException(error.name());
        }
    }

    /**
     * Private, so callers go through the wrapper that turns error codes into exceptions.
     */
    private static native CGLTypes.CGLError CGLTexImageIOSurface2D(CGLTypes.CGLContextObj ctx, @NativeAlias(name = "GLenum") int target, @NativeAlias(name = "GLenum") int internalFormat, @NativeAlias(name = "GLsizei") int width, @NativeAlias(name = "GLsizei") int height, @NativeAlias(name = "GLenum") int format, @NativeAlias(name = "GLenum") int type, IOSurfaceAPI.IOSurfaceRef ioSurface, @NativeAlias(name = "GLuint") int plane);
}
