/*
 * Names encoded output formats from CFHDTypes.h. value() supplies the native int passed as
 * cfhd_EncodedFormat to prepareToEncode and prepareEncoderPool, and fromValue maps it back.
 */
package de.lanteno.cineform;

import de.lanteno.jni.Include;
import de.lanteno.jni.IntEnum;
import de.lanteno.jni.JNI;

@Include(value="CFHDTypes.h")
public enum CFHD_EncodedFormat implements IntEnum<CFHD_EncodedFormat> {
    CFHD_ENCODED_FORMAT_YUV_422,
    CFHD_ENCODED_FORMAT_RGB_444,
    CFHD_ENCODED_FORMAT_RGBA_4444,
    CFHD_ENCODED_FORMAT_BAYER,
    CFHD_ENCODED_FORMAT_YUVA_4444,
    CFHD_ENCODED_FORMAT_UNKNOWN;

    @Override
    public native int value();

    public static CFHD_EncodedFormat fromValue(int i) {
        return JNI.enumFromValue(i,values());
    }
}
