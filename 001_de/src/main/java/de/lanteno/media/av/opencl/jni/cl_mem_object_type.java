/*
 * Enum of OpenCL memory object kinds: a plain buffer, plus the 1D, 2D and 3D image forms with
 * their array and buffer variants. cl_image_desc uses it for image_type. value() is native, and
 * fromValue maps an int back through JNI.enumFromValue.
 */
package de.lanteno.media.av.opencl.jni;

import de.lanteno.jni.Include;
import de.lanteno.jni.Includes;
import de.lanteno.jni.IntEnum;
import de.lanteno.jni.JNI;
import de.lanteno.jni.Platform;

@Includes(value = {@Include(header = "OpenCL/opencl.h", platform = Platform.MacOS), @Include(header = "CL/cl.h", platform = Platform.Windows)})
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

    public static cl_mem_object_type fromValue(int value) { return JNI.enumFromValue(value, cl_mem_object_type.values()); }
}
