/*
 * Names decoding flag constants from CFHDTypes.h. value() returns the native int for each, and
 * fromValue maps an int back via JNI.enumFromValue over values().
 */
package de.lanteno.cineform;

import de.lanteno.jni.Include;
import de.lanteno.jni.IntEnum;
import de.lanteno.jni.JNI;

@Include(value="CFHDTypes.h")
public enum CFHD_DecodingFlags implements IntEnum<CFHD_DecodingFlags> {
    CFHD_DECODING_FLAGS_IGNORE_OUTPUT,
    CFHD_DECODING_FLAGS_MUST_SCALE,
    CFHD_DECODING_FLAGS_USE_RESOLUTION,
    CFHD_DECODING_FLAGS_INTERNAL_ONLY;

    @Override
    public native int value();

    public static CFHD_DecodingFlags fromValue(int i) {
        return JNI.enumFromValue(i,values());
    }
}
