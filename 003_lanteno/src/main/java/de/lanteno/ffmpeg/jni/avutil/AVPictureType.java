/*
 * Converts FFmpeg picture types to and from the application's FrameType. Native integers pass
 * through value() and fromValue, and the two conversion methods translate between the enums.
 */
package de.lanteno.ffmpeg.jni.avutil;

import de.lanteno.jni.IntEnum;
import de.lanteno.jni.JNI;
import de.lanteno.jni.PlatformTarget;
import de.lanteno.media.av.stream.FrameType;

@PlatformTarget(name = "libavutil/avutil.h")
public enum AVPictureType implements IntEnum<AVPictureType> {
    /**
     * Undefined
     */
    AV_PICTURE_TYPE_NONE,
    /** Intra */
    AV_PICTURE_TYPE_I,
    /** Predicted */
    AV_PICTURE_TYPE_P,
    /** Bi-dir predicted */
    AV_PICTURE_TYPE_B,
    /** S(GMC)-VOP MPEG-4 */
    AV_PICTURE_TYPE_S,
    /** Switching Intra */
    AV_PICTURE_TYPE_SI,
    /** Switching Predicted */
    AV_PICTURE_TYPE_SP,
    /** BI type */
    AV_PICTURE_TYPE_BI;

    @Override
    public native int value();

    public static AVPictureType fromValue(int value) { return JNI.enumFromValue(value, AVPictureType.values());  }

    /**
     * Maps seven constants one to one, for example AV_PICTURE_TYPE_S to FrameType.S_VOP.
     * AV_PICTURE_TYPE_BI has no FrameType and throws IllegalArgumentException, so callers
     * converting a frame's pict_type() must expect it.
     */
    public FrameType toVideoFrameType() {
        FrameType frameType;
        switch (this) {
            case AV_PICTURE_TYPE_NONE:
                frameType = FrameType.UNKNOWN;
                break;
            case AV_PICTURE_TYPE_I:
                frameType = FrameType.I;
                break;
            case AV_PICTURE_TYPE_P:
                frameType = FrameType.P;
                break;
            case AV_PICTURE_TYPE_B:
                frameType = FrameType.B;
                break;
            case AV_PICTURE_TYPE_S:
                frameType = FrameType.S_VOP;
                break;
            case AV_PICTURE_TYPE_SI:
                frameType = FrameType.SI;
                break;
            case AV_PICTURE_TYPE_SP:
                frameType = FrameType.SP;
                break;
            case AV_PICTURE_TYPE_BI:
            default:
                throw new IllegalArgumentException("No matching VideoFrameType available.");
        }
        return frameType;
    }

    public static AVPictureType fromVideoFrameType(FrameType frameType) {
        // The switch expression has no default, so it compiles only because it names every
        // FrameType constant. A constant added to FrameType stops the build here until it gets a
        // case. Nothing maps to AV_PICTURE_TYPE_BI, and a null frameType throws
        // NullPointerException.
        return switch (frameType) {
            case I -> AV_PICTURE_TYPE_I;
            case P -> AV_PICTURE_TYPE_P;
            case B -> AV_PICTURE_TYPE_B;
            case S_VOP -> AV_PICTURE_TYPE_S;
            case SI -> AV_PICTURE_TYPE_SI;
            case SP -> AV_PICTURE_TYPE_SP;
            case UNKNOWN -> AV_PICTURE_TYPE_NONE;
        };
    }
}
