/*
 * Mirrors the native sample format enum, where each constant's integer comes from the native
 * value() method. fromValue turns an integer into a constant through JNI.findByValue.
 * toSampleFormat and fromSampleFormat translate to and from the library's SampleFormat, and the
 * name lookup goes to AVUtilLib.
 */
package de.lanteno.ffmpeg.jni.avutil;

import de.lanteno.jni.IntEnum;
import de.lanteno.jni.JNI;
import de.lanteno.jni.NativeHeader;
import de.lanteno.media.av.SampleFormat;

@NativeHeader(value = "libavutil/samplefmt.h")
public enum AVSampleFormat implements IntEnum<AVSampleFormat> {
  AV_SAMPLE_FMT_NONE,
  AV_SAMPLE_FMT_U8,          ///< unsigned 8 bits
  AV_SAMPLE_FMT_S16,         ///< signed 16 bits
  AV_SAMPLE_FMT_S32,         ///< signed 32 bits
  AV_SAMPLE_FMT_FLT,         ///< float
  AV_SAMPLE_FMT_DBL,         ///< double

  AV_SAMPLE_FMT_U8P,         ///< unsigned 8 bits, planar
  AV_SAMPLE_FMT_S16P,        ///< signed 16 bits, planar
  AV_SAMPLE_FMT_S32P,        ///< signed 32 bits, planar
  AV_SAMPLE_FMT_FLTP,        ///< float, planar
  AV_SAMPLE_FMT_DBLP,        ///< double, planar

  AV_SAMPLE_FMT_NB;

  public native int  value();

  public static AVSampleFormat fromValue(int value) {
    return JNI.findByValue(value, values());
  }
  
  /**
   * Each of the ten interleaved and planar constants maps to its own SampleFormat.
   * AV_SAMPLE_FMT_NONE maps to null.
   */
  public SampleFormat toSampleFormat() {
    switch (this) {
      case AV_SAMPLE_FMT_U8:
        return SampleFormat.UNSIGNED_8_BIT;
      case AV_SAMPLE_FMT_S16:
        return SampleFormat.SIGNED_16_BIT;
      case AV_SAMPLE_FMT_S32:
        return SampleFormat.SIGNED_32_BIT;
      case AV_SAMPLE_FMT_FLT:
        return SampleFormat.FLOAT;
      case AV_SAMPLE_FMT_DBL:
        return SampleFormat.DOUBLE;
      case AV_SAMPLE_FMT_U8P:
        return SampleFormat.UNSIGNED_8_BIT_P;
      case AV_SAMPLE_FMT_S16P:
        return SampleFormat.SIGNED_16_BIT_P;
      case AV_SAMPLE_FMT_S32P:
        return SampleFormat.SIGNED_32_BIT_P;
      case AV_SAMPLE_FMT_FLTP:
        return SampleFormat.FLOAT_P;
      case AV_SAMPLE_FMT_DBLP:
        return SampleFormat.DOUBLE_P;
      case AV_SAMPLE_FMT_NONE:
        // no sample format set: report none instead of failing
        return null;
      // Only AV_SAMPLE_FMT_NB reaches this branch, so it is the one constant that throws.
      default:
        throw new IllegalArgumentException("Cannot convert " + this + " to a valid sample format");
    }
  }



  /**
   * Reverses toSampleFormat for the ten real formats, so those round-trip. Nothing here returns
   * NONE or NB. A null argument, such as the null that toSampleFormat returns for NONE, throws a
   * NullPointerException at the switch.
   */
  public static AVSampleFormat fromSampleFormat(SampleFormat sampleFormat) {
    switch (sampleFormat) {
      case UNSIGNED_8_BIT:
        return AV_SAMPLE_FMT_U8;
      case SIGNED_16_BIT:
        return AV_SAMPLE_FMT_S16;
      case SIGNED_32_BIT:
        return AV_SAMPLE_FMT_S32;
      case FLOAT:
        return AV_SAMPLE_FMT_FLT;
      case DOUBLE:
        return AV_SAMPLE_FMT_DBL;
      case UNSIGNED_8_BIT_P:
        return AV_SAMPLE_FMT_U8P;
      case SIGNED_16_BIT_P:
        return AV_SAMPLE_FMT_S16P;
      case SIGNED_32_BIT_P:
        return AV_SAMPLE_FMT_S32P;
      case FLOAT_P:
        return AV_SAMPLE_FMT_FLTP;
      case DOUBLE_P:
        return AV_SAMPLE_FMT_DBLP;
    }
    // Reached by any SampleFormat constant that the cases above do not list.
    throw new IllegalArgumentException("cannot convert " + sampleFormat + " to a AVSampleFormat");
  }

  /**
   * Passes this constant to AVUtilLib.av_get_sample_fmt_name and returns that result unchanged.
   */
  public String get_sample_fmt_name() {
    return AVUtilLib.av_get_sample_fmt_name(this);
  }
}
