/*
 * Enum of build queries for a program, covering status, options, log and binary type. Each
 * constant's int comes from the native value(), and fromValue maps a raw int back through
 * JNI.enumFromValue over all four.
 */
package de.lanteno.media.av.opencl.jni;

import de.lanteno.jni.Include;
import de.lanteno.jni.Includes;
import de.lanteno.jni.IntEnum;
import de.lanteno.jni.JNI;
import de.lanteno.jni.Platform;

@Includes(value = {@Include(header = "OpenCL/opencl.h", platform = Platform.MacOS), @Include(header = "CL/cl.h", platform = Platform.Windows)})
public enum cl_program_build_info implements IntEnum<cl_program_build_info> {
    CL_PROGRAM_BUILD_STATUS,
    CL_PROGRAM_BUILD_OPTIONS,
    CL_PROGRAM_BUILD_LOG,
    CL_PROGRAM_BINARY_TYPE;

    @Override
    public native int value();

    public static cl_program_build_info fromValue(int value) { return JNI.enumFromValue(value, cl_program_build_info.values()); }
}
