/*
 * Status codes returned by the CGL bindings; kCGLNoError is the success value that CGLIOSurface
 * checks, and the other constant names become GLRuntimeException messages.
 */
package de.lanteno.apple.frameworks.jni.opengl;

import de.lanteno.jni.IntEnum;
import de.lanteno.jni.JNI;
import de.lanteno.jni.NativeHeader;

@NativeHeader(value = "OpenGL/CGLTypes.h")
public enum CGLTypes$CGLError implements IntEnum<CGLTypes$CGLError> {
    kCGLNoError,
    kCGLBadAttribute,
    kCGLBadProperty,
    kCGLBadPixelFormat,
    kCGLBadRendererInfo,
    kCGLBadContext,
    kCGLBadDrawable,
    kCGLBadDisplay,
    kCGLBadState,
    kCGLBadValue,
    kCGLBadMatch,
    kCGLBadEnumeration,
    kCGLBadOffScreen,
    kCGLBadFullScreen,
    kCGLBadWindow,
    kCGLBadAddress,
    kCGLBadCodeModule,
    kCGLBadAlloc,
    kCGLBadConnection
    ;

    @Override
    public native int value();

    /**
     * Converts a raw CGL status code to its constant through JNI.fromValue, scanning the array
     * that values() clones on every call.
     */
    public static CGLTypes$CGLError fromValue(int value) {
        return JNI.fromValue(value, values());
    }
}
