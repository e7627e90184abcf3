/*
 * Keys for command profiling queries, each constant's numeric code supplied by native value(),
 * with fromValue mapping a code back to its constant.
 */
package de.lanteno.media.av.opencl.jni;

import de.lanteno.jni.IntEnum;
import de.lanteno.jni.Imports;
import de.lanteno.jni.PointerHelper;

@Imports("OpenCL/opencl.h")
public enum cl_profiling_info implements IntEnum<cl_profiling_info> {
    CL_PROFILING_COMMAND_QUEUED,
    CL_PROFILING_COMMAND_SUBMIT,
    CL_PROFILING_COMMAND_START,
    CL_PROFILING_COMMAND_END;
	
	@Override
	public native int value();

	public static cl_profiling_info fromValue(final int valueFromNative ) {
		return PointerHelper.enumOf(valueFromNative, values());
	}

}
