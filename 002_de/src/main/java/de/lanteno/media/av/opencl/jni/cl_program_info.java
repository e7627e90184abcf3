/*
 * Keys for program information queries, whose numeric codes come from native value() rather than
 * Java ordinals; fromValue maps a native code back to its constant through PointerHelper.enumOf.
 */
package de.lanteno.media.av.opencl.jni;

import de.lanteno.jni.IntEnum;
import de.lanteno.jni.Imports;
import de.lanteno.jni.PointerHelper;

@Imports("OpenCL/opencl.h")
public enum cl_program_info implements IntEnum<cl_program_info> {
    CL_PROGRAM_REFERENCE_COUNT,
    CL_PROGRAM_CONTEXT,
    CL_PROGRAM_NUM_DEVICES,
    CL_PROGRAM_DEVICES,
    CL_PROGRAM_SOURCE,
    CL_PROGRAM_BINARY_SIZES,
    CL_PROGRAM_BINARIES,
    CL_PROGRAM_NUM_KERNELS,
    CL_PROGRAM_KERNEL_NAMES;
	
	@Override
	public native int value();

	public static cl_program_info fromValue(final int valueFromNative ) {
		return PointerHelper.enumOf(valueFromNative, values());
	}

}
