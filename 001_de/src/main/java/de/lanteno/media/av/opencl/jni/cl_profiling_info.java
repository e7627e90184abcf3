/*
 * Enum of the four event profiling points, covering when a command is queued and submitted and
 * when it starts and ends. value() is native, and fromValue turns a raw int back into one of these
 * constants through JNI.enumFromValue.
 */
package de.lanteno.media.av.opencl.jni;

import de.lanteno.jni.Include;
import de.lanteno.jni.Includes;
import de.lanteno.jni.IntEnum;
import de.lanteno.jni.JNI;
import de.lanteno.jni.Platform;

@Includes(value = {@Include(header = "OpenCL/opencl.h", platform = Platform.MacOS), @Include(header = "CL/cl.h", platform = Platform.Windows)})
public enum cl_profiling_info implements IntEnum<cl_profiling_info> {
    CL_PROFILING_COMMAND_QUEUED,
    CL_PROFILING_COMMAND_SUBMIT,
    CL_PROFILING_COMMAND_START,
    CL_PROFILING_COMMAND_END;

    @Override
    public native int value();

    public static cl_profiling_info fromValue(int value) { return JNI.enumFromValue(value, cl_profiling_info.values()); }
}
