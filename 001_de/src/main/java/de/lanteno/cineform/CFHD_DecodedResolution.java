/*
 * Lists decoder output resolutions whose int codes come from the native value(), not from
 * ordinal(). fromValue maps a native int back through JNI.enumFromValue over values().
 */
package de.lanteno.cineform;

import de.lanteno.jni.Include;
import de.lanteno.jni.IntEnum;
import de.lanteno.jni.JNI;

@Include(value="CFHDTypes.h")
public enum CFHD_DecodedResolution implements IntEnum<CFHD_DecodedResolution> {
    CFHD_DECODED_RESOLUTION_FULL,
    CFHD_DECODED_RESOLUTION_HALF,
    CFHD_DECODED_RESOLUTION_QUARTER,
    CFHD_DECODED_RESOLUTION_THUMBNAIL,
    CFHD_DECODED_RESOLUTION_DEFAULT;

    @Override
    public native int value();

    public static CFHD_DecodedResolution fromValue(int i) {
        return JNI.enumFromValue(i,values());
    }
}
