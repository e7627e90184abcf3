/*
 * Java view of the native OpenCL image format struct, whose channel order and channel data type
 * are read and written by native getter and setter pairs on the wrapped address; SIZEOF holds the
 * struct size obtained from native code.
 */
package de.lanteno.media.av.opencl.jni;

import de.lanteno.jni.NativeOnly;
import de.lanteno.jni.Platform;
import de.lanteno.jni.PlatformTarget;
import de.lanteno.jni.PlatformTargets;
import de.lanteno.jni.Struct;

@PlatformTargets(targets = {
        @PlatformTarget(platform = Platform.MacOS, name = "OpenCL/opencl.h"),
        @PlatformTarget(platform = Platform.Windows, name = "CL/cl.h"),
        @PlatformTarget(platform = Platform.Linux, name = "CL/opencl.h")
})
public class cl_image_format extends Struct<cl_image_format> {
    public static final long SIZEOF = SIZEOF();

    // Private, so Java code outside this class cannot build instances.
    private cl_image_format(long peer) {
        super(peer);
    }

    public native cl_channel_order image_channel_order();

    public native void image_channel_order(cl_channel_order order);

    public native cl_channel_type image_channel_data_type();

    public native void image_channel_data_type(cl_channel_type type);

    @NativeOnly
    private static native long SIZEOF();
}
