/*
 * Java enum for OpenCL device kinds; each constant's integer code comes from native code through
 * value(), and fromValue maps a code back to its constant.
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
public enum cl_device_type implements IntEnum<cl_device_type> {
    CL_DEVICE_TYPE_DEFAULT,
    CL_DEVICE_TYPE_CPU,
    CL_DEVICE_TYPE_GPU,
    CL_DEVICE_TYPE_ACCELERATOR,
    CL_DEVICE_TYPE_CUSTOM,
    CL_DEVICE_TYPE_ALL;


    @Override
    public native int value();

    // Hands the code and the full values() array to JNI.enumFromValue, so every constant is
    // offered as a candidate for the match.
    public static cl_device_type fromValue(int value) {
        return JNI.enumFromValue(value, values());
    }

}
