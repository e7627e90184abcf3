/*
 * Enum of OpenCL memory flags whose ints come from the native value(). or merges several flags
 * into one bit mask and wraps it as a plain IntEnum.
 */
package de.lanteno.media.av.opencl.jni;

import de.lanteno.jni.Include;
import de.lanteno.jni.Includes;
import de.lanteno.jni.IntEnum;
import de.lanteno.jni.JNI;
import de.lanteno.jni.Platform;

@Includes(value = {@Include(header = "OpenCL/opencl.h", platform = Platform.MacOS), @Include(header = "CL/cl.h", platform = Platform.Windows)})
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

    public static cl_mem_flags fromValue(int value) { return JNI.enumFromValue(value, cl_mem_flags.values()); }

    // ORs every flag's value, so no arguments give 0 and a repeated flag adds nothing; flags
    // valued 1 and 4 would give 5. The result is an anonymous IntEnum rather than a constant.
    // res_final is needed because the inner class may only capture an effectively final local.
    public static IntEnum<cl_mem_flags> or(cl_mem_flags... flags) {
        int res = 0;
        for (cl_mem_flags flag: flags) {
           res |= flag.value();
        }
        final int res_final = res;
        return new IntEnum<cl_mem_flags>() {
            @Override
            public int value() {
                return res_final;
            }
        };
    }
}
