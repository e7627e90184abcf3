/*
 * Enum of query keys for a program's per-device build results: the status, the options used, the
 * compiler log and the binary type. Native value() supplies each code, and fromValue maps a code
 * back.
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
public enum cl_program_build_info implements IntEnum<cl_program_build_info> {
    CL_PROGRAM_BUILD_STATUS,
    CL_PROGRAM_BUILD_OPTIONS,
    CL_PROGRAM_BUILD_LOG,
    CL_PROGRAM_BINARY_TYPE;

    @Override
    public native int value();

    // Delegates to JNI.enumFromValue with values().
    public static cl_program_build_info fromValue(int value) {
        return JNI.enumFromValue(value, values());
    }
}
