/*
 * Enum of query keys for an OpenCL program object, covering its reference count, context, devices,
 * source, binaries and their sizes, and its kernel count and names. Codes come from native
 * value(), and fromValue reverses the mapping through JNI.enumFromValue.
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
public enum cl_program_info implements IntEnum<cl_program_info> {
    CL_PROGRAM_REFERENCE_COUNT,
    CL_PROGRAM_CONTEXT,
    CL_PROGRAM_NUM_DEVICES,
    CL_PROGRAM_DEVICES,
    CL_PROGRAM_SOURCE,
    CL_PROGRAM_BINARY_SIZES,
    CL_PROGRAM_BINARIES,
    CL_PROGRAM_NUM_KERNELS,
    CL_PROGRAM_KERNEL_NAMES;

    @Override
    public native int value();

    // Passes every constant, through values(), as a candidate for the code.
    public static cl_program_info fromValue(int value) {
        return JNI.enumFromValue(value, values());
    }
}
