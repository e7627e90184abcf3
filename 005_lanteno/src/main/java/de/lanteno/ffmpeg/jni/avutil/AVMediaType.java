/*
 * Binds the native media type enumeration to Java and converts it to and from the library-neutral
 * MediaType. A native integer becomes a constant through fromValue. toMediaType and fromMediaType
 * then pair the six real kinds one-to-one, so converting any of those six there and back returns
 * the same constant.
 */
package de.lanteno.ffmpeg.jni.avutil;

import de.lanteno.jni.Include;
import de.lanteno.jni.IntEnum;
import de.lanteno.jni.JNI;
import de.lanteno.media.av.MediaType;

/**
 * This class represents media type enumerations
 * that link to the native {@link AVMediaType} values.
 */
@Include(value = "libavutil/avutil.h")
public enum AVMediaType implements IntEnum<AVMediaType> {
    AVMEDIA_TYPE_UNKNOWN,
    AVMEDIA_TYPE_VIDEO,
    AVMEDIA_TYPE_AUDIO,
    AVMEDIA_TYPE_DATA,
    AVMEDIA_TYPE_SUBTITLE,
    AVMEDIA_TYPE_ATTACHMENT,
    /**
     * AVMEDIA_TYPE_NB has no MediaType counterpart, so toMediaType throws for it.
     */
    AVMEDIA_TYPE_NB;
    
    @Override
    public native int value();
    
    /**
     * Resolves a raw native integer by passing it, together with every constant including
     * AVMEDIA_TYPE_NB, to JNI.enumFromValue.
     */
    public static AVMediaType fromValue(int id) {
        return JNI.enumFromValue(id, values());
    }

    public MediaType toMediaType() {
        MediaType retVal;
        switch (this) {
            case AVMEDIA_TYPE_UNKNOWN:
                retVal = MediaType.UNKNOWN;
                break;
            case AVMEDIA_TYPE_VIDEO:
                retVal = MediaType.VIDEO;
                break;
            case AVMEDIA_TYPE_AUDIO:
                retVal = MediaType.AUDIO;
                break;
            case AVMEDIA_TYPE_DATA:
                retVal = MediaType.DATA;
                break;
            case AVMEDIA_TYPE_SUBTITLE:
                retVal = MediaType.SUBTITLE;
                break;
            case AVMEDIA_TYPE_ATTACHMENT:
                retVal = MediaType.ATTACHMENT;
                break;
            // Reached only by AVMEDIA_TYPE_NB, since every other constant has its own case.
            default:
                throw new IllegalArgumentException("No matching MediaType available.");
        }
        return retVal;
    }

    public static AVMediaType fromMediaType(MediaType mediaType) {
        AVMediaType retVal;
        switch (mediaType) {
            case UNKNOWN:
                retVal = AVMEDIA_TYPE_UNKNOWN;
                break;
            case VIDEO:
                retVal = AVMEDIA_TYPE_VIDEO;
                break;
            case AUDIO:
                retVal = AVMEDIA_TYPE_AUDIO;
                break;
            case DATA:
                retVal = AVMEDIA_TYPE_DATA;
                break;
            case SUBTITLE:
                retVal = AVMEDIA_TYPE_SUBTITLE;
                break;
            case ATTACHMENT:
                retVal = AVMEDIA_TYPE_ATTACHMENT;
                break;
            // Reached by any MediaType constant not listed above; a null mediaType already fails
            // at the switch with a NullPointerException.
            default:
                throw new IllegalArgumentException("unknown value for media type " + mediaType);
        }
        return retVal;
    }
}
