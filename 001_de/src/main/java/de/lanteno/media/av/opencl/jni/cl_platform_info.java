/*
 * Enum of the five platform string queries; PlatformInfo passes one of them to CL.getPlatformInfo
 * in each getter. value() is native, and fromValue maps an int back through JNI.enumFromValue.
 */
package de.lanteno.media.av.opencl.jni;

import de.lanteno.jni.Include;
import de.lanteno.jni.Includes;
import de.lanteno.jni.IntEnum;
import de.lanteno.jni.JNI;
import de.lanteno.jni.Platform;

@Includes(value = {@Include(header = "OpenCL/opencl.h", platform = Platform.MacOS), @Include(header = "CL/cl.h", platform = Platform.Windows)})
public enum cl_platform_info implements IntEnum<cl_platform_info> {
    CL_PLATFORM_PROFILE,
    CL_PLATFORM_VERSION,
    CL_PLATFORM_NAME,
    CL_PLATFORM_VENDOR,
    CL_PLATFORM_EXTENSIONS;

    @Override
    public native int value();

    public static cl_platform_info fromValue(int value) { return JNI.enumFromValue(value, cl_platform_info.values()); }
}
