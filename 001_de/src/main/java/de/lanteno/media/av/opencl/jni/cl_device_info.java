/*
 * Maps each clGetDeviceInfo query to the Java type its answer is read as, plus a split pattern for
 * list answers. The numeric query code comes from native code through value(), not from a field.
 * fromValue turns a native code back into its constant through JNI.enumFromValue. Readers pick how
 * to decode an answer from type, and they use separator only when type is String[].
 */
package de.lanteno.media.av.opencl.jni;

import de.lanteno.jni.Include;
import de.lanteno.jni.Includes;
import de.lanteno.jni.IntEnum;
import de.lanteno.jni.JNI;
import de.lanteno.jni.Platform;

/**
 * Device queries of clGetDeviceInfo. type tells how the answer is read: int, long, boolean,
 * String, String[] (split at separator, a regex), long[] for size arrays, an enum type for the
 * enum-valued queries, and void for answers that are not read.
 */
@Includes(value = {@Include(header = "OpenCL/opencl.h", platform = Platform.MacOS), @Include(header = "CL/cl.h", platform = Platform.Windows)})
public enum cl_device_info implements IntEnum<cl_device_info> {
    // Constants with one argument get a null separator. Enum-valued answers name their own enum
    // class, such as cl_device_type, instead of int.
    CL_DEVICE_TYPE(cl_device_type.class),
    CL_DEVICE_VENDOR_ID(int.class),
    CL_DEVICE_MAX_COMPUTE_UNITS(int.class),
    CL_DEVICE_MAX_WORK_ITEM_DIMENSIONS(int.class),
    CL_DEVICE_MAX_WORK_ITEM_SIZES(long[].class),
    CL_DEVICE_MAX_WORK_GROUP_SIZE(long.class),
    CL_DEVICE_MAX_CLOCK_FREQUENCY(int.class),
    CL_DEVICE_ADDRESS_BITS(int.class),
    CL_DEVICE_MAX_MEM_ALLOC_SIZE(long.class),
    CL_DEVICE_IMAGE_SUPPORT(boolean.class),
    CL_DEVICE_MAX_READ_IMAGE_ARGS(int.class),
    CL_DEVICE_MAX_WRITE_IMAGE_ARGS(int.class),
    CL_DEVICE_IMAGE2D_MAX_WIDTH(long.class),
    CL_DEVICE_IMAGE2D_MAX_HEIGHT(long.class),
    CL_DEVICE_IMAGE3D_MAX_WIDTH(long.class),
    CL_DEVICE_IMAGE3D_MAX_HEIGHT(long.class),
    CL_DEVICE_IMAGE3D_MAX_DEPTH(long.class),
    CL_DEVICE_MAX_SAMPLERS(int.class),
    CL_DEVICE_MAX_PARAMETER_SIZE(long.class),
    CL_DEVICE_MEM_BASE_ADDR_ALIGN(int.class),
    CL_DEVICE_GLOBAL_MEM_CACHELINE_SIZE(int.class),
    CL_DEVICE_GLOBAL_MEM_CACHE_SIZE(long.class),
    CL_DEVICE_GLOBAL_MEM_SIZE(long.class),
    CL_DEVICE_MAX_CONSTANT_BUFFER_SIZE(long.class),
    CL_DEVICE_MAX_CONSTANT_ARGS(int.class),
    CL_DEVICE_LOCAL_MEM_TYPE(cl_device_local_mem_type.class),
    CL_DEVICE_LOCAL_MEM_SIZE(long.class),
    CL_DEVICE_ERROR_CORRECTION_SUPPORT(boolean.class),
    CL_DEVICE_PROFILING_TIMER_RESOLUTION(long.class),
    CL_DEVICE_ENDIAN_LITTLE(boolean.class),
    CL_DEVICE_AVAILABLE(boolean.class),
    CL_DEVICE_COMPILER_AVAILABLE(boolean.class),
    CL_DEVICE_PLATFORM(void.class),
    CL_DEVICE_NAME(String.class),
    CL_DEVICE_VENDOR(String.class),
    CL_DRIVER_VERSION(String.class),
    CL_DEVICE_PROFILE(String.class),
    CL_DEVICE_VERSION(String.class),
    CL_DEVICE_OPENCL_C_VERSION(String.class),
    CL_DEVICE_EXTENSIONS(String[].class, " ");

    // The Java type the answer is decoded as. void.class, used here only by CL_DEVICE_PLATFORM,
    // means the answer is not read.
    public final Class<?> type;
    // A regex that splits a String[] answer. Only CL_DEVICE_EXTENSIONS sets it, to a single space;
    // every other constant holds null.
    public final String separator;

    private cl_device_info(Class<?> type) {
        // Passes null as the separator, so code that reads separator must handle null for every
        // non-list query.
        this(type, null);
    }

    private cl_device_info(Class<?> type, String separator) {
        this.type = type;
        this.separator = separator;
    }

    // Native code supplies the code, so it matches whichever OpenCL header @Includes selects for
    // the platform.
    @Override
    public native int value();

    // Reverse lookup from a native query code to its constant, searched over values() by
    // JNI.enumFromValue.
    public static cl_device_info fromValue(int value) { return JNI.enumFromValue(value, cl_device_info.values()); }
}
