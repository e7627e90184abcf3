/*
 * Enum of program queries such as reference count, context, devices, source, binaries and kernel
 * names. value() is native and gives the int used on the native side, and fromValue maps an int
 * back to a constant through JNI.enumFromValue.
 */
package de.lanteno.media.av.opencl.jni;

import de.lanteno.jni.Include;
import de.lanteno.jni.Includes;
import de.lanteno.jni.IntEnum;
import de.lanteno.jni.JNI;
import de.lanteno.jni.Platform;

@Includes(value = {@Include(header = "OpenCL/opencl.h", platform = Platform.MacOS), @Include(header = "CL/cl.h", platform = Platform.Windows)})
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

    public static cl_program_info fromValue(int value) { return JNI.enumFromValue(value, cl_program_info.values()); }
}
