/*
 * Enum of the two sampler filter modes, nearest and linear, whose ints come from the native
 * value(). fromValue maps a raw int back to a constant through JNI.enumFromValue.
 */
package de.lanteno.media.av.opencl.jni;

import de.lanteno.jni.Include;
import de.lanteno.jni.Includes;
import de.lanteno.jni.IntEnum;
import de.lanteno.jni.JNI;
import de.lanteno.jni.Platform;

@Includes(value = {@Include(header = "OpenCL/opencl.h", platform = Platform.MacOS), @Include(header = "CL/cl.h", platform = Platform.Windows)})
public enum cl_filter_mode implements IntEnum<cl_filter_mode> {
    CL_FILTER_NEAREST,
    CL_FILTER_LINEAR;

    @Override
    public native int value();

    public static cl_filter_mode fromValue(int value) { return JNI.enumFromValue(value, cl_filter_mode.values()); }
}
