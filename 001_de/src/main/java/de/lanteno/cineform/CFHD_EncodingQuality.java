/*
 * Names encoding quality levels from CFHDTypes.h. The native value() of a constant is what
 * prepareToEncode and prepareEncoderPool receive as encodingQuality.
 */
package de.lanteno.cineform;

import de.lanteno.jni.Include;
import de.lanteno.jni.IntEnum;
import de.lanteno.jni.JNI;

@Include(value="CFHDTypes.h")
public enum CFHD_EncodingQuality implements IntEnum<CFHD_EncodingQuality> {
    CFHD_ENCODING_QUALITY_FIXED,
    CFHD_ENCODING_QUALITY_LOW,
    CFHD_ENCODING_QUALITY_MEDIUM,
    CFHD_ENCODING_QUALITY_HIGH,
    CFHD_ENCODING_QUALITY_FILMSCAN1,
    CFHD_ENCODING_QUALITY_FILMSCAN2,
    CFHD_ENCODING_QUALITY_FILMSCAN3,
    CFHD_ENCODING_QUALITY_KEYING,
    CFHD_ENCODING_QUALITY_ONE_EIGHTH_UNCOMPRESSED,
    CFHD_ENCODING_QUALITY_QUARTER_UNCOMPRESSED,
    CFHD_ENCODING_QUALITY_THREE_EIGHTH_UNCOMPRESSED,
    CFHD_ENCODING_QUALITY_HALF_UNCOMPRESSED,
    CFHD_ENCODING_QUALITY_FIVE_EIGHTH_UNCOMPRESSED,
    CFHD_ENCODING_QUALITY_THREE_QUARTER_UNCOMPRESSED,
    CFHD_ENCODING_QUALITY_SEVEN_EIGHTH_UNCOMPRESSED,
    CFHD_ENCODING_QUALITY_UNCOMPRESSED,
    CFHD_ENCODING_QUALITY_UNC_NO_STORE,
    CFHD_ENCODING_QUALITY_DEFAULT;

    /**
     * value() is native, so the int comes from the native side and need not equal ordinal(), which
     * here runs from 0 for FIXED to 17 for DEFAULT.
     */
    @Override
    public native int value();

    public static CFHD_EncodingQuality fromValue(int i) {
        return JNI.enumFromValue(i,values());
    }
}
