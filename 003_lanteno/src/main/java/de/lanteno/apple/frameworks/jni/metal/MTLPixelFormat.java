/*
 * Exposes a single pixel format, BGRA with 8-bit normalized channels. value returns its native
 * constant, and fromValue maps a native constant back to the enum entry.
 */
package de.lanteno.apple.frameworks.jni.metal;

import de.lanteno.jni.IntEnum;
import de.lanteno.jni.JNI;
import de.lanteno.jni.PlatformTarget;

@PlatformTarget(name = "Metal/Metal.h")
public enum MTLPixelFormat implements IntEnum<MTLPixelFormat> {

    MTLPixelFormatBGRA8Unorm;

    @Override
    public native int value();

    public static MTLPixelFormat fromValue(int value) {
        return JNI.enumFromValue(value, MTLPixelFormat.values());
    }
}
