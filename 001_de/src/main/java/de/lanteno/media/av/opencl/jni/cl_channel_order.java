/*
 * Enum for an image format's channel order; value() is native, so each constant's number comes
 * from the OpenCL header at run time, and fromValue maps such a number back through
 * JNI.enumFromValue.
 */
package de.lanteno.media.av.opencl.jni;

import de.lanteno.jni.Include;
import de.lanteno.jni.Includes;
import de.lanteno.jni.IntEnum;
import de.lanteno.jni.JNI;
import de.lanteno.jni.Platform;

/**
 * Channel order of an OpenCL image format (cl_image_format.image_channel_order).
 */
@Includes(value = {@Include(header = "OpenCL/opencl.h", platform = Platform.MacOS), @Include(header = "CL/cl.h", platform = Platform.Windows)})
public enum cl_channel_order implements IntEnum<cl_channel_order> {
    CL_CbYCrY_APPLE;

    @Override
    public native int value();

    public static cl_channel_order fromValue(int value) { return JNI.enumFromValue(value, cl_channel_order.values()); }
}
