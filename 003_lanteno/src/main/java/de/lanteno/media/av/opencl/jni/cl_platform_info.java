/*
 * Enum of query keys for an OpenCL platform's profile, version, name, vendor and extension list.
 * value() supplies each key's native code, and fromValue maps a code back to its constant.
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
public enum cl_platform_info implements IntEnum<cl_platform_info> {
    CL_PLATFORM_PROFILE,
    CL_PLATFORM_VERSION,
    CL_PLATFORM_NAME,
    CL_PLATFORM_VENDOR,
    CL_PLATFORM_EXTENSIONS;

    @Override
    public native int value();

    // Uses JNI.enumFromValue over values().
    public static cl_platform_info fromValue(int value) {
        return JNI.enumFromValue(value, values());
    }
}
