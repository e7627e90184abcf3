/*
 * Two-constant enum for OpenCL sampler filtering, nearest or linear; value() reads each integer
 * code from native code, and fromValue turns a code back into a constant.
 */
package de.lanteno.media.av.opencl.jni;

import de.lanteno.jni.IntEnum;
import de.lanteno.jni.JNI;
import de.lanteno.jni.Platform;
import de.lanteno.jni.PlatformTarget;
import de.lanteno.jni.PlatformTargets;

@PlatformTargets(targets = {
        @PlatformTarget(platform = Platform.MacOS, name = "OpenCL/opencl.h"),
        @PlatformTarget(platform = Platform.Windows, name = "CL/cl.h"),
        @PlatformTarget(platform = Platform.Linux, name = "CL/opencl.h")
})
public enum cl_filter_mode implements IntEnum<cl_filter_mode> {
    CL_FILTER_NEAREST,
    CL_FILTER_LINEAR;

    @Override
    public native int value();

    // Looks the code up among values() through JNI.enumFromValue.
    public static cl_filter_mode fromValue(int value) {
        return JNI.enumFromValue(value, values());
    }
}
