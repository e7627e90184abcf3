/*
 * Enum of query keys for an OpenCL kernel's work-group properties, such as its maximum work-group
 * size, its local and private memory use and its preferred size multiple. value() supplies the
 * codes from native code, and fromValue maps them back.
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
public enum cl_kernel_work_group_info implements IntEnum<cl_kernel_work_group_info> {
    CL_KERNEL_WORK_GROUP_SIZE,
    CL_KERNEL_COMPILE_WORK_GROUP_SIZE,
    CL_KERNEL_LOCAL_MEM_SIZE,
    CL_KERNEL_PREFERRED_WORK_GROUP_SIZE_MULTIPLE,
    CL_KERNEL_PRIVATE_MEM_SIZE,
    CL_KERNEL_GLOBAL_WORK_SIZE;

    @Override
    public native int value();

    // Searches values() with JNI.enumFromValue.
    public static cl_kernel_work_group_info fromValue(int value) {
        return JNI.enumFromValue(value, values());
    }
}
