/*
 * Enum of OpenCL device type constants: DeviceInfoCollector decodes CL_DEVICE_TYPE through
 * fromValue, and PlatformInfo passes CL_DEVICE_TYPE_ALL to list devices. value() is native, and
 * fromValue maps an int back through JNI.enumFromValue over all six constants.
 */
package de.lanteno.media.av.opencl.jni;

import de.lanteno.jni.Include;
import de.lanteno.jni.Includes;
import de.lanteno.jni.IntEnum;
import de.lanteno.jni.JNI;
import de.lanteno.jni.Platform;

@Includes(value = {@Include(header = "OpenCL/opencl.h", platform = Platform.MacOS), @Include(header = "CL/cl.h", platform = Platform.Windows)})
public enum cl_device_type implements IntEnum<cl_device_type> {
    CL_DEVICE_TYPE_DEFAULT,
    CL_DEVICE_TYPE_CPU,
    CL_DEVICE_TYPE_GPU,
    CL_DEVICE_TYPE_ACCELERATOR,
    CL_DEVICE_TYPE_CUSTOM,
    CL_DEVICE_TYPE_ALL;

    @Override
    public native int value();

    public static cl_device_type fromValue(int value) { return JNI.enumFromValue(value, cl_device_type.values()); }
}
