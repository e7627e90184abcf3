/*
 * Keys for the zero-terminated property list that CL.createContext takes as a LongPointer; their
 * numbers come from the OpenCL header through the native value(), and fromValue maps numbers back.
 */
package de.lanteno.media.av.opencl.jni;

import de.lanteno.jni.Include;
import de.lanteno.jni.Includes;
import de.lanteno.jni.IntEnum;
import de.lanteno.jni.JNI;
import de.lanteno.jni.Platform;

@Includes(value = {@Include(header = "OpenCL/opencl.h", platform = Platform.MacOS), @Include(header = "CL/cl.h", platform = Platform.Windows)})
public enum cl_context_properties implements IntEnum<cl_context_properties> {
    CL_CONTEXT_PLATFORM,
    CL_CONTEXT_PROPERTY_USE_CGL_SHAREGROUP_APPLE;

    @Override
    public native int value();

    public static cl_context_properties fromValue(int value) { return JNI.enumFromValue(value, cl_context_properties.values()); }
}
