/*
 * Enum of OpenCL buffer mapping flags with native-supplied codes, plus or() for combining several
 * flags into one mask.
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
public enum cl_map_flags implements IntEnum<cl_map_flags> {
    CL_MAP_READ,
    CL_MAP_WRITE,
    CL_MAP_WRITE_INVALIDATE_REGION;

    @Override
    public native int value();

    public static cl_map_flags fromValue(int value) {
        return JNI.enumFromValue(value, values());
    }

    // ORs together the codes of all given flags. A call with no arguments yields 0, and repeating
    // a flag changes nothing. For example, codes 1 and 2 give 3.
    public static IntEnum<cl_map_flags> or(cl_map_flags... flags) {
        int result = 0;
        for (cl_map_flags flag : flags) {
            result |= flag.value();
        }
        // This copy is needed because result is reassigned in the loop, and a lambda may capture
        // only an effectively final local.
        final int finalResult = result;
        return () -> finalResult;
    }
}
