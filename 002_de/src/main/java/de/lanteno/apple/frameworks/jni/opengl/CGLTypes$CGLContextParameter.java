package de.lanteno.apple.frameworks.jni.opengl;

import de.lanteno.jni.IntEnum;
import de.lanteno.jni.Imports;
import de.lanteno.jni.PointerHelper;

@Imports(value = "OpenGL/CGLTypes.h")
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
    kCGLCPMPSwapsInFlight;

    /**
     * The C constant comes from this native method, not from ordinal(), so declaration order does
     * not set the value.
     */
    @Override
    public native int value();

    /**
     * Maps a native int back to its constant by searching values().
     */
    public static CGLTypes$CGLContextParameter fromValue(int value) {
        return (CGLTypes$CGLContextParameter) PointerHelper.enumOf(value, values());
    }
}
