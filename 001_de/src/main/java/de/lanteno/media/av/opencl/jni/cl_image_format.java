/*
 * Java view of a native image format struct, with native getter and setter pairs for the channel
 * order and the channel data type, each passed as its enum wrapper. SIZEOF is the struct's native
 * byte size, read once at class load through a static native call.
 */
package de.lanteno.media.av.opencl.jni;

import de.lanteno.jni.Include;
import de.lanteno.jni.Includes;
import de.lanteno.jni.Platform;
import de.lanteno.jni.Static;
import de.lanteno.jni.Struct;

@Includes(value = {@Include(header = "OpenCL/opencl.h", platform = Platform.MacOS), @Include(header = "CL/cl.h", platform = Platform.Windows)})
public class cl_image_format extends Struct<cl_image_format> {

    private cl_image_format(long address) {
        super(address);
    }

    public native cl_channel_order image_channel_order();
    public native void image_channel_order(cl_channel_order image_channel_order);

    public native cl_channel_type image_channel_data_type();
    public native void image_channel_data_type(cl_channel_type image_channel_data_type);

    public static final long SIZEOF = SIZEOF();

    @Static
    private static native long SIZEOF();
}
