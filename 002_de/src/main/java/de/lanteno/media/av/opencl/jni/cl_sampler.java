/*
 * Typed pointer wrapping a native OpenCL sampler handle at the given address.
 */
package de.lanteno.media.av.opencl.jni;

import de.lanteno.jni.TypedPointer;
import de.lanteno.jni.Imports;

@Imports("OpenCL/opencl.h")
public class cl_sampler extends TypedPointer<cl_sampler> {
	
	private cl_sampler ( long base ) {
		super(base, cl_sampler.class);
	}
	
}
