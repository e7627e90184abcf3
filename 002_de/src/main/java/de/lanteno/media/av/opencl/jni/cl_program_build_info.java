/*
 * Keys for program build queries, each numeric code supplied by native value(); fromValue maps a
 * native code back through PointerHelper.enumOf.
 */
package de.lanteno.media.av.opencl.jni;

import de.lanteno.jni.IntEnum;
import de.lanteno.jni.Imports;
import de.lanteno.jni.PointerHelper;

@Imports("OpenCL/opencl.h")
public enum cl_program_build_info implements IntEnum<cl_program_build_info>  {
    CL_PROGRAM_BUILD_STATUS,
    CL_PROGRAM_BUILD_OPTIONS,
    CL_PROGRAM_BUILD_LOG,
    CL_PROGRAM_BINARY_TYPE;
	
	@Override
	public native int value();

	public static cl_program_build_info fromValue(final int valueFromNative ) {
		return PointerHelper.enumOf(valueFromNative, values());
	}

}
