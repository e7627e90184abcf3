/*
 * Binds CGLTexImageIOSurface2D, which attaches one plane of an IOSurface as the image of the
 * texture bound to a target. The public wrapper unwraps the GL enum types into their raw int codes
 * and turns any status other than kCGLNoError into a GLRuntimeException.
 */
package de.lanteno.apple.frameworks.jni.opengl;

import de.lanteno.apple.frameworks.jni.iosurface.IOSurfaceAPI;
import de.lanteno.jni.Library;
import de.lanteno.jni.NativeHeader;
import de.lanteno.jni.NativeLibrary;
import de.lanteno.jni.NativeType;
import de.lanteno.media.av.opengl.GLDataType;
import de.lanteno.media.av.opengl.GLInternalFormat;
import de.lanteno.media.av.opengl.GLPixelFormat;
import de.lanteno.media.av.opengl.GLRuntimeException;
import de.lanteno.media.av.opengl.GLTextureTarget;

@NativeLibrary(value = "AppleFrameworks")
@NativeHeader(value = "OpenGL/CGLIOSurface.h")
public class CGLIOSurface extends Library {
    static {
        load(CGLIOSurface.class);
    }

    /**
     * A null enum argument fails with NullPointerException when its value field is read, before
     * the native call; width, height and plane are passed on unchecked. For a kCGLBadValue result,
     * the exception message is the constant name "kCGLBadValue".
     */
    public static void texImageIOSurface(CGLTypes.CGLContextObj ctx, GLTextureTarget target, GLInternalFormat internalformat, int width, int height, GLPixelFormat format, GLDataType type, IOSurfaceAPI.IOSurfaceRef ioSurface, int plane) {
        CGLTypes.CGLError error = CGLTexImageIOSurface2D(ctx, target.value, internalformat.value, width, height, format.value, type.value, ioSurface, plane);
        if (error != CGLTypes.CGLError.kCGLNoError) {
            throw new GLRuntimeException(error.name());
        }
    }

    /**
     * Private, so callers get the checked wrapper; the NativeType annotations record which C type
     * each int argument carries.
     */
    private static native CGLTypes.CGLError CGLTexImageIOSurface2D(CGLTypes.CGLContextObj ctx, @NativeType(value = "GLenum") int target, @NativeType(value = "GLenum") int internalformat, @NativeType(value = "GLsizei") int width, @NativeType(value = "GLsizei") int height, @NativeType(value = "GLenum") int format, @NativeType(value = "GLenum") int type, IOSurfaceAPI.IOSurfaceRef ioSurface, @NativeType(value = "GLuint") int plane);
}
