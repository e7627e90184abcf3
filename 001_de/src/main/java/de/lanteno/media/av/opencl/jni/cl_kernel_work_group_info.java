/*
 * Enum of the per-kernel work-group queries, such as work-group size, local and private memory
 * size, and the preferred size multiple. value() is native and gives the int passed to native
 * code, and fromValue maps an int back through JNI.enumFromValue.
 */
package de.lanteno.media.av.opencl.jni;

import de.lanteno.jni.Include;
import de.lanteno.jni.Includes;
import de.lanteno.jni.IntEnum;
import de.lanteno.jni.JNI;
import de.lanteno.jni.Platform;

@Includes(value = {@Include(header = "OpenCL/opencl.h", platform = Platform.MacOS), @Include(header = "CL/cl.h", platform = Platform.Windows)})
public enum cl_kernel_work_group_info implements IntEnum<cl_kernel_work_group_info> {
    CL_KERNEL_WORK_GROUP_SIZE,
    CL_KERNEL_COMPILE_WORK_GROUP_SIZE,
    CL_KERNEL_LOCAL_MEM_SIZE,
    CL_KERNEL_PREFERRED_WORK_GROUP_SIZE_MULTIPLE,
    CL_KERNEL_PRIVATE_MEM_SIZE,
    CL_KERNEL_GLOBAL_WORK_SIZE;

    @Override
    public native int value();

    public static cl_kernel_work_group_info fromValue(int value) { return JNI.enumFromValue(value, cl_kernel_work_group_info.values()); }
}
