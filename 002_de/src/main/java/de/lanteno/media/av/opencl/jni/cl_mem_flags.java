/*
 * Memory-object creation flags backed by native bit values, with or() merging several into one
 * IntEnum that carries their bitwise union.
 */
package de.lanteno.media.av.opencl.jni;

import de.lanteno.jni.IntEnum;
import de.lanteno.jni.Imports;
import de.lanteno.jni.PointerHelper;

@Imports("OpenCL/opencl.h")
public enum cl_mem_flags implements IntEnum<cl_mem_flags> {
    CL_MEM_READ_WRITE,                      
    CL_MEM_WRITE_ONLY,                      
    CL_MEM_READ_ONLY,                       
    CL_MEM_USE_HOST_PTR,                    
    CL_MEM_ALLOC_HOST_PTR,                  
    CL_MEM_COPY_HOST_PTR,              
    CL_MEM_HOST_WRITE_ONLY,    
    CL_MEM_HOST_READ_ONLY,     
    CL_MEM_HOST_NO_ACCESS;	
	
	@Override
	public native int value();

	public static cl_mem_flags fromValue(final int valueFromNative ) {
		return PointerHelper.enumOf(valueFromNative, values());
	}
	
	/**
	 * With no arguments the result is 0, and repeated flags change nothing since OR is idempotent.
	 * A combined value may match no single constant, so it is returned as an anonymous IntEnum
	 * rather than through fromValue.
	 */
	public static IntEnum<cl_mem_flags> or(cl_mem_flags... flags){
		int x = 0;
		for (cl_mem_flags f : flags){
			x |= f.value();
		}
		final int result = x;
		return new IntEnum<cl_mem_flags>(){

			@Override
			public int value() {
				return result;
			}
			
		};
	}

}
