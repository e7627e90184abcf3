/*
 * Enum of OpenCL memory-object creation flags covering device access, host-pointer use and host
 * access limits, with native codes and an or() helper that builds a combined mask.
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

    public static cl_mem_flags fromValue(int value) {
        return JNI.enumFromValue(value, values());
    }

    // Builds the mask by ORing each flag's code into res, starting from 0, so a call with no
    // arguments gives 0; the returned anonymous IntEnum is not one of the constants.
    public static IntEnum<cl_mem_flags> or (cl_mem_flags... flags) {
        int res = 0;
        for (cl_mem_flags flag : flags) {
            res |= flag.value();
        }

        // The anonymous class can capture only a final local, and res changes in the loop.
        final int res1 = res;
        return new IntEnum<cl_mem_flags>() {
            @Override
            public int value() {
                return res1;
            }
        };
    }
}
