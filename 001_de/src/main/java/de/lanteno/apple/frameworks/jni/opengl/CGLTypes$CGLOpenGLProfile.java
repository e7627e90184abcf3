/*
 * OpenGL profile choices for pixel format selection, given as the argument that follows
 * kCGLPFAOpenGLProfile; their numeric codes come from the native value().
 */
package de.lanteno.apple.frameworks.jni.opengl;

import de.lanteno.jni.IntEnum;
import de.lanteno.jni.JNI;
import de.lanteno.jni.NativeHeader;

@NativeHeader(value = "OpenGL/CGLTypes.h")
public enum CGLTypes$CGLOpenGLProfile implements IntEnum<CGLTypes$CGLOpenGLProfile> {
    kCGLOGLPVersion_Legacy,
    kCGLOGLPVersion_3_2_Core,
    kCGLOGLPVersion_GL3_Core,
    kCGLOGLPVersion_GL4_Core
    ;

    @Override
    public native int value();

    public static CGLTypes$CGLOpenGLProfile fromValue(int value) {
        return JNI.fromValue(value, values());
    }
}
