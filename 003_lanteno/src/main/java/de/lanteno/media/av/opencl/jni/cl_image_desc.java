/*
 * Java view of the native OpenCL image descriptor struct. An instance wraps the address of one
 * struct, and each field has a native getter plus a same-named setter overload that reads or
 * writes the field in place. Enum and handle fields travel as cl_mem_object_type and cl_mem
 * objects, the size_t fields as long and the cl_uint counts as int. SIZEOF holds the struct's byte
 * size as reported by native code.
 */
package de.lanteno.media.av.opencl.jni;

import de.lanteno.jni.NativeAlias;
import de.lanteno.jni.NativeOnly;
import de.lanteno.jni.Platform;
import de.lanteno.jni.PlatformTarget;
import de.lanteno.jni.PlatformTargets;
import de.lanteno.jni.Struct;

@PlatformTargets(targets = {
        @PlatformTarget(platform = Platform.MacOS, name = "OpenCL/opencl.h"),
        @PlatformTarget(platform = Platform.Linux, name = "CL/opencl.h"),
        @PlatformTarget(platform = Platform.Windows, name = "CL/cl.h")
})
public class cl_image_desc extends Struct<cl_image_desc> {
    // Set once, when the class initializes, by calling native SIZEOF(). The native library must
    // therefore be loaded before this class is first used, or class initialization fails.
    public static final long SIZEOF = SIZEOF();

    private cl_image_desc(long peer) {
        super(peer);
    }

    public native cl_mem_object_type image_type();

    public native void image_type(cl_mem_object_type type);

    public native long image_width();

    public native void image_width(@NativeAlias(name = "size_t") long width);

    public native long image_height();

    public native void image_height(@NativeAlias(name = "size_t") long height);

    public native long image_depth();

    public native void image_depth(@NativeAlias(name = "size_t") long depth);

    public native long image_array_size();

    public native void image_array_size(@NativeAlias(name = "size_t") long size);

    public native long image_row_pitch();

    public native void image_row_pitch(@NativeAlias(name = "size_t") long pitch);

    public native long image_slice_pitch();

    public native void image_slice_pitch(@NativeAlias(name = "size_t") long pitch);

    public native int num_mip_levels();

    public native void num_mip_levels(@NativeAlias(name = "cl_uint") int levels);

    public native int num_samples();

    public native void num_samples(@NativeAlias(name = "cl_uint") int samples);

    public native cl_mem buffer();

    public native void buffer(cl_mem buffer);

    @NativeOnly
    private static native long SIZEOF();
}
