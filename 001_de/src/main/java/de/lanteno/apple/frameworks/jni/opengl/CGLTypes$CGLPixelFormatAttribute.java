/*
 * Attribute keys for the zero-terminated list passed to CGLChoosePixelFormat as an IntPointer of
 * their value() codes. Some keys stand alone as flags, while others, such as kCGLPFAColorSize or
 * kCGLPFAOpenGLProfile, are followed by an integer argument in the list.
 */
package de.lanteno.apple.frameworks.jni.opengl;

import de.lanteno.jni.IntEnum;
import de.lanteno.jni.JNI;
import de.lanteno.jni.NativeHeader;

@NativeHeader(value = "OpenGL/CGLTypes.h")
public enum CGLTypes$CGLPixelFormatAttribute implements IntEnum<CGLTypes$CGLPixelFormatAttribute> {
    kCGLPFAAllRenderers,
    kCGLPFATripleBuffer,
    kCGLPFADoubleBuffer,
    kCGLPFAColorSize,
    kCGLPFAAlphaSize,
    kCGLPFADepthSize,
    kCGLPFAStencilSize,
    kCGLPFAMinimumPolicy,
    kCGLPFAMaximumPolicy,
    kCGLPFASampleBuffers,
    kCGLPFASamples,
    kCGLPFAColorFloat,
    kCGLPFAMultisample,
    kCGLPFASupersample,
    kCGLPFASampleAlpha,
    kCGLPFARendererID,
    kCGLPFANoRecovery,
    kCGLPFAAccelerated,
    kCGLPFAClosestPolicy,
    kCGLPFABackingStore,
    kCGLPFABackingVolatile,
    kCGLPFADisplayMask,
    kCGLPFAAllowOfflineRenderers,
    kCGLPFAAcceleratedCompute,
    kCGLPFAOpenGLProfile,
    kCGLPFASupportsAutomaticGraphicsSwitching,
    kCGLPFAVirtualScreenCount,
    kCGLPFAAuxBuffers,
    kCGLPFAAccumSize,
    kCGLPFAAuxDepthStencil
    ;

    /**
     * Native, because the C attribute codes are sparse and cannot be worked out from the ordinal.
     */
    @Override
    public native int value();

    public static CGLTypes$CGLPixelFormatAttribute fromValue(int value) {
        return JNI.fromValue(value, values());
    }
}
