/*
 * Java view of a native image descriptor struct at a given address, where each field has a native
 * getter and setter pair that reads or writes that memory. Sizes pass as long and are marked
 * size_t, mip levels and samples are marked cl_uint, and the image type and buffer go through
 * their own wrapper types. SIZEOF holds the struct's native byte size, fetched once when the class
 * loads.
 */
package de.lanteno.media.av.opencl.jni;

import de.lanteno.jni.Include;
import de.lanteno.jni.Includes;
import de.lanteno.jni.NativeType;
import de.lanteno.jni.Platform;
import de.lanteno.jni.Static;
import de.lanteno.jni.Struct;

@Includes(value = {@Include(header = "OpenCL/opencl.h", platform = Platform.MacOS), @Include(header = "CL/cl.h", platform = Platform.Windows)})
public class cl_image_desc extends Struct<cl_image_desc> {
    
    private cl_image_desc(long address) {
        super(address);
    }

    public native cl_mem_object_type image_type();
    public native void image_type(cl_mem_object_type image_type);

    public native long image_width();
    public native void image_width(@NativeType(value = "size_t") long image_width);

    public native long image_height();
    public native void image_height(@NativeType(value = "size_t") long image_height);

    public native long image_depth();
    public native void image_depth(@NativeType(value = "size_t") long image_depth);

    public native long image_array_size();
    public native void image_array_size(@NativeType(value = "size_t") long image_array_size);

    public native long image_row_pitch();
    public native void image_row_pitch(@NativeType(value = "size_t") long image_row_pitch);

    public native long image_slice_pitch();
    public native void image_slice_pitch(@NativeType(value = "size_t") long image_slice_pitch);

    public native int num_mip_levels();
    public native void num_mip_levels(@NativeType(value = "cl_uint") int num_mip_levels);

    public native int num_samples();
    public native void num_samples(@NativeType(value = "cl_uint") int num_samples);

    public native cl_mem buffer();
    public native void buffer(cl_mem buffer);

    // This is set by calling the static native SIZEOF during class initialization, so the native
    // library must already be loaded the first time this class is used.
    public static final long SIZEOF = SIZEOF();

    @Static
    private static native long SIZEOF();
}
