/*
 * Enum of query keys for an event's profiling timestamps, one for each stage a command passes
 * through: queued, submitted, started and ended. Codes come from native value(), and fromValue
 * reverses them.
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
public enum cl_profiling_info implements IntEnum<cl_profiling_info> {
    CL_PROFILING_COMMAND_QUEUED,
    CL_PROFILING_COMMAND_SUBMIT,
    CL_PROFILING_COMMAND_START,
    CL_PROFILING_COMMAND_END;

    @Override
    public native int value();

    // Matches the code against values() through JNI.enumFromValue.
    public static cl_profiling_info fromValue(int value) {
        return JNI.enumFromValue(value, values());
    }
}
