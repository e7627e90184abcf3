/*
 * Enum of the two local memory kinds a device can report; DeviceInfoCollector turns a raw int into
 * one of these through fromValue. value() is native, and @Includes names the OpenCL header for
 * MacOS and for Windows.
 */
package de.lanteno.media.av.opencl.jni;

import de.lanteno.jni.Include;
import de.lanteno.jni.Includes;
import de.lanteno.jni.IntEnum;
import de.lanteno.jni.JNI;
import de.lanteno.jni.Platform;

@Includes(value = {@Include(header = "OpenCL/opencl.h", platform = Platform.MacOS), @Include(header = "CL/cl.h", platform = Platform.Windows)})
public enum cl_device_local_mem_type implements IntEnum<cl_device_local_mem_type> {
    CL_LOCAL,
    CL_GLOBAL;

    @Override
    public native int value();

    public static cl_device_local_mem_type fromValue(int value) { return JNI.enumFromValue(value, cl_device_local_mem_type.values()); }
}
