package de.lanteno.ffmpeg.jni.avutil;

import de.lanteno.jni.IntEnum;
import de.lanteno.jni.JNI;
import de.lanteno.jni.NativeHeader;
import de.lanteno.media.av.MediaType;

/**
 * Media types supported by FFmpeg.
 */
@NativeHeader(value = "libavutil/avutil.h")
public enum AVMediaType implements IntEnum<AVMediaType> {

  AVMEDIA_TYPE_UNKNOWN, ///< Usually treated as AVMEDIA_TYPE_DATA
  AVMEDIA_TYPE_VIDEO,
  AVMEDIA_TYPE_AUDIO,
  AVMEDIA_TYPE_DATA, ///< Opaque data information usually continuous
  AVMEDIA_TYPE_SUBTITLE,
  AVMEDIA_TYPE_ATTACHMENT, ///< Opaque data information usually sparse
  AVMEDIA_TYPE_NB;

  /**
   * The integer comes from native code rather than from the constant's position in this list.
   */
  public native int value();

  public static AVMediaType fromValue(int value) {
    return JNI.findByValue(value, values());
  }

  /**
   * Every constant except AVMEDIA_TYPE_NB has a case here, so only AVMEDIA_TYPE_NB reaches the
   * exception.
   */
  public MediaType toMediaType() {
    switch (this) {
      case AVMEDIA_TYPE_AUDIO:
        return MediaType.AUDIO;
      case AVMEDIA_TYPE_DATA:
        return MediaType.DATA;
      case AVMEDIA_TYPE_VIDEO:
        return MediaType.VIDEO;
      case AVMEDIA_TYPE_SUBTITLE:
        return MediaType.SUBTITLE;
      case AVMEDIA_TYPE_UNKNOWN:
        return MediaType.UNKNOWN;
      case AVMEDIA_TYPE_ATTACHMENT:
        return MediaType.ATTACHMENT;
    }
    throw new IllegalArgumentException("No matching MediaType available.");
  }

  /**
   * Every MediaType that toMediaType returns maps back, so it round-trips; RASTER_IMAGE throws. A
   * null argument fails with a NullPointerException at the switch.
   */
  public static AVMediaType fromMediaType(MediaType mediaType) {
    switch (mediaType) {
      case AUDIO:
        return AVMEDIA_TYPE_AUDIO;
      case DATA:
        return AVMEDIA_TYPE_DATA;
      case VIDEO:
        return AVMEDIA_TYPE_VIDEO;
      case SUBTITLE:
        return AVMEDIA_TYPE_SUBTITLE;
      case UNKNOWN:
        return AVMEDIA_TYPE_UNKNOWN;
      case ATTACHMENT:
        return AVMEDIA_TYPE_ATTACHMENT;
    }
    throw new IllegalArgumentException("unknown value for media type " + mediaType);
  }
}
