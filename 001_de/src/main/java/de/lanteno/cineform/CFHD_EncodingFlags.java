/*
 * Names encoding flag constants from CFHDTypes.h. Their native value() is what
 * CFHDEncoder.prepareToEncode and prepareEncoderPool take as the encoding-flags int.
 */
package de.lanteno.cineform;

import de.lanteno.jni.Include;
import de.lanteno.jni.IntEnum;
import de.lanteno.jni.JNI;

@Include(value="CFHDTypes.h")
public enum CFHD_EncodingFlags implements IntEnum<CFHD_EncodingFlags> {
    CFHD_ENCODING_FLAGS_NONE,
    CFHD_ENCODING_FLAGS_YUV_INTERLACED,
    CFHD_ENCODING_FLAGS_YUV_2FRAME_GOP,
    CFHD_ENCODING_FLAGS_YUV_601,
    CFHD_ENCODING_FLAGS_CURVE_APPLIED,
    CFHD_ENCODING_FLAGS_CURVE_GAMMA22,
    CFHD_ENCODING_FLAGS_CURVE_LOG90,
    CFHD_ENCODING_FLAGS_CURVE_LINEAR,
    CFHD_ENCODING_FLAGS_CURVE_CUSTOM,
    CFHD_ENCODING_FLAGS_RGB_STUDIO,
    CFHD_ENCODING_FLAGS_APPEND_THUMBNAIL,
    CFHD_ENCODING_FLAGS_WATERMARK_THUMBNAIL,
    CFHD_ENCODING_FLAGS_LARGER_OUTPUT;

    @Override
    public native int value();

    /**
     * Maps one native int back through JNI.enumFromValue over values().
     */
    public static CFHD_EncodingFlags fromValue(int i) {
        return JNI.enumFromValue(i,values());
    }
}
