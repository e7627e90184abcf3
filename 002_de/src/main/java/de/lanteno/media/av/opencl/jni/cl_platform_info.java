/*
 * Keys for platform string queries; PlatformInfo passes these to CL.getPlatformInfo, and value()
 * supplies the matching native code for each.
 */
package de.lanteno.media.av.opencl.jni;

import de.lanteno.jni.IntEnum;
import de.lanteno.jni.Imports;
import de.lanteno.jni.PointerHelper;

@Imports("OpenCL/opencl.h")
public enum cl_platform_info implements IntEnum<cl_platform_info> {
    CL_PLATFORM_PROFILE,
    CL_PLATFORM_VERSION,
    CL_PLATFORM_NAME,
    CL_PLATFORM_VENDOR,
    CL_PLATFORM_EXTENSIONS;
	
	@Override
	public native int value();

	public static cl_platform_info fromValue(final int valueFromNative ) {
		return PointerHelper.enumOf(valueFromNative, values());
	}
	
}
