/*
 * Typed pointer wrapping a native OpenCL platform handle at the given address.
 */
package de.lanteno.media.av.opencl.jni;

import de.lanteno.jni.TypedPointer;
import de.lanteno.jni.Imports;

@Imports("OpenCL/opencl.h")
public class cl_platform_id extends TypedPointer<cl_platform_id> {
	
	private cl_platform_id ( long base ) {
		super(base, cl_platform_id.class);
	}
	
}
