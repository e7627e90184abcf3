/*
 * Memory object kinds whose numeric codes come from native value(); fromValue turns a code
 * reported natively back into its constant.
 */
package de.lanteno.media.av.opencl.jni;

import de.lanteno.jni.IntEnum;
import de.lanteno.jni.Imports;
import de.lanteno.jni.PointerHelper;

@Imports("OpenCL/opencl.h")
public enum cl_mem_object_type implements IntEnum<cl_mem_object_type> {
    CL_MEM_OBJECT_BUFFER,          
    CL_MEM_OBJECT_IMAGE2D,          
    CL_MEM_OBJECT_IMAGE3D,          
    CL_MEM_OBJECT_IMAGE2D_ARRAY,    
    CL_MEM_OBJECT_IMAGE1D,          
    CL_MEM_OBJECT_IMAGE1D_ARRAY,    
    CL_MEM_OBJECT_IMAGE1D_BUFFER;    

	@Override
	public native int value();
	
	/**
	 * Each lookup passes a freshly built values() array to PointerHelper.enumOf.
	 */
	public static cl_mem_object_type fromValue (int v) {
		return PointerHelper.enumOf(v, values());
	}
	

}
