/*
 * Properties that CL.createCommandQueue ORs into one bit mask; each constant's number comes from
 * the OpenCL header through the native value(), not from its ordinal, and fromValue maps numbers
 * back.
 */
package de.lanteno.media.av.opencl.jni;

import de.lanteno.jni.Include;
import de.lanteno.jni.Includes;
import de.lanteno.jni.IntEnum;
import de.lanteno.jni.JNI;
import de.lanteno.jni.Platform;

@Includes(value = {@Include(header = "OpenCL/opencl.h", platform = Platform.MacOS), @Include(header = "CL/cl.h", platform = Platform.Windows)})
public enum cl_command_queue_properties implements IntEnum<cl_command_queue_properties> {
    CL_QUEUE_OUT_OF_ORDER_EXEC_MODE_ENABLE,
    CL_QUEUE_PROFILING_ENABLE;

    @Override
    public native int value();

    public static cl_command_queue_properties fromValue(int value) { return JNI.enumFromValue(value, cl_command_queue_properties.values()); }
}
