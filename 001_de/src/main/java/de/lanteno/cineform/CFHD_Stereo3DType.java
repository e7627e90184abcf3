/*
 * Stereo 3D display modes: default, stacked, side-by-side, fields, onion, difference and free-view
 * layouts, plus anaglyph colour pairs in colour and black-and-white forms and an optimized
 * anaglyph.
 */
package de.lanteno.cineform;

import de.lanteno.jni.IntEnum;
import de.lanteno.jni.JNI;
import de.lanteno.jni.NativeHeader;

@NativeHeader(header = "CFHDTypes.h")
public enum CFHD_Stereo3DType implements IntEnum<CFHD_Stereo3DType> {
    STEREO3D_TYPE_DEFAULT,
    STEREO3D_TYPE_STACKED,
    STEREO3D_TYPE_SIDEBYSIDE,
    STEREO3D_TYPE_FIELDS,
    STEREO3D_TYPE_ONION,
    STEREO3D_TYPE_DIFFERENCE,
    STEREO3D_TYPE_FREEVIEW,
    STEREO3D_TYPE_ANAGLYPH_RED_CYAN,
    STEREO3D_TYPE_ANAGLYPH_RED_CYAN_BW,
    STEREO3D_TYPE_ANAGLYPH_BLU_YLLW,
    STEREO3D_TYPE_ANAGLYPH_BLU_YLLW_BW,
    STEREO3D_TYPE_ANAGLYPH_GRN_MGTA,
    STEREO3D_TYPE_ANAGLYPH_GRN_MGTA_BW,
    STEREO3D_TYPE_ANAGLYPH_OPTIMIZED;

    @Override
    public native int value();

    /**
     * Reverse lookup from a native integer through JNI.enumFromValue.
     */
    public static CFHD_Stereo3DType fromValue(int value) {
        return JNI.enumFromValue(value, CFHD_Stereo3DType.values());
    }
}
