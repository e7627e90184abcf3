/*
 * Binds the native picture type enumeration to Java and converts it to and from VideoFrameType. A
 * native integer becomes a constant through fromValue. The two conversion methods pair NONE, I, P,
 * B, S, SI and SP one-to-one, with S matched to S_VOP and NONE to UNKNOWN, so converting any of
 * these seven there and back returns the same constant.
 */
package de.lanteno.ffmpeg.jni.avutil;

import de.lanteno.jni.Include;
import de.lanteno.jni.IntEnum;
import de.lanteno.jni.JNI;
import de.lanteno.media.av.video.VideoFrameType;

/**
 * Image/frame type identifier.
 */
@Include(value = "libavutil/avutil.h")
public enum AVPictureType implements IntEnum<AVPictureType> {
    AV_PICTURE_TYPE_NONE, 
    AV_PICTURE_TYPE_I, 
    AV_PICTURE_TYPE_P, 
    AV_PICTURE_TYPE_B,
    AV_PICTURE_TYPE_S, 
    AV_PICTURE_TYPE_SI, 
    AV_PICTURE_TYPE_SP, 
    /**
     * AV_PICTURE_TYPE_BI has no VideoFrameType case, so toVideoFrameType throws for it.
     */
    AV_PICTURE_TYPE_BI;

    @Override
    public native int value();

    /**
     * Resolves a raw native integer by passing it, together with every constant, to
     * JNI.enumFromValue.
     */
    public static AVPictureType fromValue(int id) {
        return JNI.enumFromValue(id, values());
    }

    public VideoFrameType toVideoFrameType() {
        VideoFrameType retVal;
        switch (this) {
            case AV_PICTURE_TYPE_NONE:
                retVal = VideoFrameType.UNKNOWN;
                break;
            case AV_PICTURE_TYPE_I:
                retVal = VideoFrameType.I;
                break;
            case AV_PICTURE_TYPE_P:
                retVal = VideoFrameType.P;
                break;
            case AV_PICTURE_TYPE_B:
                retVal = VideoFrameType.B;
                break;
            case AV_PICTURE_TYPE_S:
                retVal = VideoFrameType.S_VOP;
                break;
            case AV_PICTURE_TYPE_SI:
                retVal = VideoFrameType.SI;
                break;
            case AV_PICTURE_TYPE_SP:
                retVal = VideoFrameType.SP;
                break;
            // Reached only by AV_PICTURE_TYPE_BI, the one constant without its own case.
            default:
                throw new IllegalArgumentException("No matching VideoFrameType available.");
        }
        return retVal;
    }

    public static AVPictureType fromVideoFrameType(VideoFrameType frameType) {
        AVPictureType retVal;
        switch (frameType) {
            case UNKNOWN:
                retVal = AV_PICTURE_TYPE_NONE;
                break;
            case I:
                retVal = AV_PICTURE_TYPE_I;
                break;
            case P:
                retVal = AV_PICTURE_TYPE_P;
                break;
            case B:
                retVal = AV_PICTURE_TYPE_B;
                break;
            case S_VOP:
                retVal = AV_PICTURE_TYPE_S;
                break;
            case SI:
                retVal = AV_PICTURE_TYPE_SI;
                break;
            case SP:
                retVal = AV_PICTURE_TYPE_SP;
                break;
            // Reached by any VideoFrameType constant not listed above. This direction throws
            // MatchException rather than the IllegalArgumentException of toVideoFrameType, and a
            // null frameType already fails at the switch with a NullPointerException.
            default:
                throw new MatchException(null, null);
        }
        return retVal;
    }
}
