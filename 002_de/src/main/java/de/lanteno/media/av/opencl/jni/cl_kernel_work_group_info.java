/*
 * Keys for kernel work-group queries; their numeric codes come from native value(), not from Java
 * ordinals.
 */
package de.lanteno.media.av.opencl.jni;

import de.lanteno.jni.IntEnum;
import de.lanteno.jni.Imports;
import de.lanteno.jni.PointerHelper;

@Imports("OpenCL/opencl.h")
public enum cl_kernel_work_group_info implements IntEnum<cl_kernel_work_group_info> {
    CL_KERNEL_WORK_GROUP_SIZE,
    CL_KERNEL_COMPILE_WORK_GROUP_SIZE,
    CL_KERNEL_LOCAL_MEM_SIZE,
    CL_KERNEL_PREFERRED_WORK_GROUP_SIZE_MULTIPLE,
    CL_KERNEL_PRIVATE_MEM_SIZE,
    CL_KERNEL_GLOBAL_WORK_SIZE;
	
	@Override
	public native int value();

	/**
	 * Maps a native code back to its constant by passing every declared value to
	 * PointerHelper.enumOf.
	 */
	public static cl_kernel_work_group_info fromValue(final int valueFromNative ) {
		return PointerHelper.enumOf(valueFromNative, values());
	}
	
}
