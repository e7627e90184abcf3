/*
 * Enum of OpenCL memory object kinds: a plain buffer, or one of the 1D, 2D and 3D image shapes,
 * including arrays and buffer-backed 1D images. Codes come from native code, and this is the type
 * of cl_image_desc's image_type field.
 */
package de.lanteno.media.av.opencl.jni;

import de.lanteno.jni.IntEnum;
import de.lanteno.jni.JNI;
import de.lanteno.jni.Platform;
import de.lanteno.jni.PlatformTarget;
import de.lanteno.jni.PlatformTargets;

@PlatformTargets(targets = {
        @PlatformTarget(platform = Platform.MacOS, name = "OpenCL/opencl.h"),
        @PlatformTarget(platform = Platform.Windows, name = "CL/cl.h"),
        @PlatformTarget(platform = Platform.Linux, name = "CL/opencl.h")
})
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

    // Reverse lookup over values() through JNI.enumFromValue.
    public static cl_mem_object_type fromValue(int value) {
        return JNI.enumFromValue(value, values());
    }
}
