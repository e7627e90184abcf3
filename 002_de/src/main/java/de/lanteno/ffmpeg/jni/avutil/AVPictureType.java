/*
 * Maps the native picture type enum to and from PictureType. value() gives each constant's native
 * integer, and fromValue looks a constant up by it. Seven of the eight constants map in both
 * directions, with NONE paired with UNKNOWN.
 */
package de.lanteno.ffmpeg.jni.avutil;

import de.lanteno.jni.IntEnum;
import de.lanteno.jni.Imports;
import de.lanteno.jni.PointerHelper;
import de.lanteno.media.av.info.PictureType;

@Imports("libavutil/avutil.h")
public enum AVPictureType implements IntEnum<AVPictureType> {
    AV_PICTURE_TYPE_NONE, // Undefined
    AV_PICTURE_TYPE_I, // Intra
    AV_PICTURE_TYPE_P, // Predicted
    AV_PICTURE_TYPE_B, // Bi-dir predicted
    AV_PICTURE_TYPE_S, // S(GMC)-VOP MPEG-4
    AV_PICTURE_TYPE_SI, // Switching Intra
    AV_PICTURE_TYPE_SP, // Switching Predicted
    AV_PICTURE_TYPE_BI, // BI type
    ;

    @Override
    public native int value();

    public static AVPictureType fromValue(int value) {
        return PointerHelper.enumOf(value, values());
    }

    public PictureType toVideoFrameType() {
        switch (this) {
            case AV_PICTURE_TYPE_I:
                return PictureType.I;
            case AV_PICTURE_TYPE_P:
                return PictureType.P;
            case AV_PICTURE_TYPE_B:
                return PictureType.B;
            case AV_PICTURE_TYPE_S:
                return PictureType.S_VOP;
            case AV_PICTURE_TYPE_SI:
                return PictureType.SI;
            case AV_PICTURE_TYPE_SP:
                return PictureType.SP;
            case AV_PICTURE_TYPE_NONE :
                return PictureType.UNKNOWN;
            // Reached only by AV_PICTURE_TYPE_BI, which has no PictureType.
            default: throw new IllegalArgumentException("No matching VideoFrameType available.");
        }
    }

    public static AVPictureType fromVideoFrameType(PictureType pictureType) {
        // A null pictureType throws NullPointerException from the switch; each PictureType
        // returned by toVideoFrameType maps back to its source constant.
        switch (pictureType) {
            case I: return AV_PICTURE_TYPE_I;
            case P: return AV_PICTURE_TYPE_P;
            case B: return AV_PICTURE_TYPE_B;
            case S_VOP: return AV_PICTURE_TYPE_S;
            case SI: return AV_PICTURE_TYPE_SI;
            case SP: return AV_PICTURE_TYPE_SP;
            case UNKNOWN: return AV_PICTURE_TYPE_NONE;
            default: throw new IllegalArgumentException("No matching VideoFrameType available.");
        }
    }
}
