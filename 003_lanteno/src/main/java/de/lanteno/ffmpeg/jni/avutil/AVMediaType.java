/*
 * Converts FFmpeg media types to and from the application's MediaType. Native integers pass
 * through value() and fromValue. toMediaType names the matching MediaType, and fromMediaType goes
 * the other way.
 */
package de.lanteno.ffmpeg.jni.avutil;

import de.lanteno.jni.IntEnum;
import de.lanteno.jni.JNI;
import de.lanteno.jni.PlatformTarget;
import de.lanteno.media.av.MediaType;

@PlatformTarget(name = "libavutil/avutil.h")
public enum AVMediaType implements IntEnum<AVMediaType> {
    AVMEDIA_TYPE_UNKNOWN,
    AVMEDIA_TYPE_VIDEO,
    AVMEDIA_TYPE_AUDIO,
    AVMEDIA_TYPE_DATA,
    AVMEDIA_TYPE_SUBTITLE,
    AVMEDIA_TYPE_ATTACHMENT,
    AVMEDIA_TYPE_NB;

    @Override
    public native int value();

    public static AVMediaType fromValue(int value) { return JNI.enumFromValue(value, AVMediaType.values());  }

    /**
     * Six of the seven constants map one to one, so AVMEDIA_TYPE_AUDIO yields MediaType.AUDIO.
     * AVMEDIA_TYPE_NB has no counterpart and throws IllegalArgumentException instead of returning
     * null.
     */
    public MediaType toMediaType() {
        MediaType mediaType;
        switch (this) {
            case AVMEDIA_TYPE_UNKNOWN:
                mediaType = MediaType.UNKNOWN;
                break;
            case AVMEDIA_TYPE_VIDEO:
                mediaType = MediaType.VIDEO;
                break;
            case AVMEDIA_TYPE_AUDIO:
                mediaType = MediaType.AUDIO;
                break;
            case AVMEDIA_TYPE_DATA:
                mediaType = MediaType.DATA;
                break;
            case AVMEDIA_TYPE_SUBTITLE:
                mediaType = MediaType.SUBTITLE;
                break;
            case AVMEDIA_TYPE_ATTACHMENT:
                mediaType = MediaType.ATTACHMENT;
                break;
            // The default branch also catches any constant added without its own case, so no value
            // passes through unmapped.
            case AVMEDIA_TYPE_NB:
            default:
                throw new IllegalArgumentException("No matching MediaType available.");
        }
        return mediaType;
    }

    /**
     * Every MediaType that toMediaType returns maps back, so it round-trips; RASTER_IMAGE throws.
     * A null argument throws NullPointerException from the switch.
     */
    public static AVMediaType fromMediaType(MediaType mediaType) {
        // A new MediaType needs a case here, or the default throws. It also needs a matching case
        // in toMediaType to keep the round trip.
        AVMediaType avMediaType;
        switch (mediaType) {
            case AUDIO:
                avMediaType = AVMEDIA_TYPE_AUDIO;
                break;
            case DATA:
                avMediaType = AVMEDIA_TYPE_DATA;
                break;
            case VIDEO:
                avMediaType = AVMEDIA_TYPE_VIDEO;
                break;
            case SUBTITLE:
                avMediaType = AVMEDIA_TYPE_SUBTITLE;
                break;
            case UNKNOWN:
                avMediaType = AVMEDIA_TYPE_UNKNOWN;
                break;
            case ATTACHMENT:
                avMediaType = AVMEDIA_TYPE_ATTACHMENT;
                break;
            default:
                throw new IllegalArgumentException("unknown value for media type " + mediaType);
        }
        return avMediaType;
    }
}
