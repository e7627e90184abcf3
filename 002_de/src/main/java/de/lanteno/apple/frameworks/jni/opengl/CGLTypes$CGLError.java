package de.lanteno.apple.frameworks.jni.opengl;

import de.lanteno.jni.IntEnum;
import de.lanteno.jni.Imports;
import de.lanteno.jni.PointerHelper;

@Imports(value = "OpenGL/CGLTypes.h")
public enum CGLTypes$CGLError implements IntEnum<CGLTypes$CGLError> {

    /**
     * This is the only success status; CGLIOSurface throws for every other constant.
     */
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
    kCGLBadConnection;

    @Override
    public native int value();

    /**
     * Turns a native status int back into its constant.
     */
    public static CGLTypes$CGLError fromValue(int value) {
        return (CGLTypes$CGLError) PointerHelper.enumOf(value, values());
    }
}
