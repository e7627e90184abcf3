package de.lanteno.apple.frameworks.jni.opengl;

import de.lanteno.jni.IntEnum;
import de.lanteno.jni.Imports;
import de.lanteno.jni.PointerHelper;

@Imports(value = "OpenGL/CGLTypes.h")
public enum CGLTypes$CGLOpenGLProfile implements IntEnum<CGLTypes$CGLOpenGLProfile> {

    kCGLOGLPVersion_Legacy,
    kCGLOGLPVersion_3_2_Core,
    kCGLOGLPVersion_GL3_Core,
    kCGLOGLPVersion_GL4_Core;

    /**
     * Native lookup, so this is the value CGLChoosePixelFormat expects with kCGLPFAOpenGLProfile.
     */
    @Override
    public native int value();

    public static CGLTypes$CGLOpenGLProfile fromValue(int value) {
        return (CGLTypes$CGLOpenGLProfile) PointerHelper.enumOf(value, values());
    }
}
