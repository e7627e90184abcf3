/*
 * Keys for querying per-sample properties such as channel count, display size, key-frame and
 * progressive flags, encoded format and version numbers, each with a natively supplied integer.
 */
package de.lanteno.cineform;

import de.lanteno.jni.IntEnum;
import de.lanteno.jni.JNI;
import de.lanteno.jni.NativeHeader;

@NativeHeader(header = "CFHDTypes.h")
public enum CFHD_SampleInfoTag implements IntEnum<CFHD_SampleInfoTag> {

    CFHD_SAMPLE_INFO_CHANNELS,
    CFHD_SAMPLE_DISPLAY_WIDTH,
    CFHD_SAMPLE_DISPLAY_HEIGHT,
    CFHD_SAMPLE_KEY_FRAME,
    CFHD_SAMPLE_PROGRESSIVE,
    CFHD_SAMPLE_ENCODED_FORMAT,
    CFHD_SAMPLE_SDK_VERSION,
    CFHD_SAMPLE_ENCODE_VERSION;

    @Override
    public native int value();

    public static CFHD_SampleInfoTag fromValue(int value) {
        return JNI.enumFromValue(value, CFHD_SampleInfoTag.values());
    }
}
