/*
 * Names the CGL context parameters used by CGLSetParameter and CGLGetParameter; each constant's
 * numeric code comes from native code, not from its ordinal.
 */
package de.lanteno.apple.frameworks.jni.opengl;

import de.lanteno.jni.IntEnum;
import de.lanteno.jni.JNI;
import de.lanteno.jni.NativeHeader;

@NativeHeader(value = "OpenGL/CGLTypes.h")
public enum CGLTypes$CGLContextParameter implements IntEnum<CGLTypes$CGLContextParameter> {
    kCGLCPSwapRectangle,
    kCGLCPSwapInterval,
    kCGLCPDispatchTableSize,
    kCGLCPClientStorage,
    kCGLCPSurfaceOrder,
    kCGLCPSurfaceOpacity,
    kCGLCPSurfaceBackingSize,
    kCGLCPSurfaceSurfaceVolatile,
    kCGLCPReclaimResources,
    kCGLCPCurrentRendererID,
    kCGLCPGPUVertexProcessing,
    kCGLCPGPUFragmentProcessing,
    kCGLCPHasDrawable,
    kCGLCPMPSwapsInFlight
    ;

    /**
     * Implemented natively, so the Java side never derives the code from ordinal().
     */
    @Override
    public native int value();

    /**
     * Looks up the constant for a C code via JNI.fromValue over values(), which returns a fresh
     * array on each call.
     */
    public static CGLTypes$CGLContextParameter fromValue(int value) {
        return JNI.fromValue(value, values());
    }
}
