/*
 * Mirrors libavutil's sample format constants as a Java enum. The int for each constant comes from
 * the native value() method, and fromValue maps it back to a constant. toSampleFormat and
 * fromSampleFormat translate to and from the application's SampleFormat through explicit switches,
 * covering ten formats in both directions: U8, S16, S32, float and double, each interleaved and
 * planar. get_sample_fmt_name asks the native library for a name.
 */
package de.lanteno.ffmpeg.jni.avutil;

import de.lanteno.jni.IntEnum;
import de.lanteno.jni.JNI;
import de.lanteno.jni.PlatformTarget;
import de.lanteno.media.av.SampleFormat;

@PlatformTarget(name = "libavutil/samplefmt.h")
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
    AV_SAMPLE_FMT_S64,         ///< signed 64 bits
    AV_SAMPLE_FMT_S64P,        ///< signed 64 bits, planar
    AV_SAMPLE_FMT_NB;          ///< Number of sample formats. DO NOT USE if linking dynamically

    /**
     * The integer comes from native code; fromValue turns such an integer back into a constant by
     * handing every constant to JNI.enumFromValue.
     */
    @Override
    public native int value();

    public static AVSampleFormat fromValue(int i) {
        return JNI.enumFromValue(i, AVSampleFormat.values());
    }

    /**
     * AV_SAMPLE_FMT_NONE yields null rather than an exception. AV_SAMPLE_FMT_S64,
     * AV_SAMPLE_FMT_S64P and AV_SAMPLE_FMT_NB have no SampleFormat counterpart here and throw
     * IllegalArgumentException.
     */
    public SampleFormat toSampleFormat() {
        return switch (this) {
            case AV_SAMPLE_FMT_NONE -> null;
            case AV_SAMPLE_FMT_U8 -> SampleFormat.UNSIGNED_8_BIT;
            case AV_SAMPLE_FMT_S16 -> SampleFormat.SIGNED_16_BIT;
            case AV_SAMPLE_FMT_S32 -> SampleFormat.SIGNED_32_BIT;
            case AV_SAMPLE_FMT_FLT -> SampleFormat.FLOAT;
            case AV_SAMPLE_FMT_DBL -> SampleFormat.DOUBLE;
            case AV_SAMPLE_FMT_U8P -> SampleFormat.UNSIGNED_8_BIT_P;
            case AV_SAMPLE_FMT_S16P -> SampleFormat.SIGNED_16_BIT_P;
            case AV_SAMPLE_FMT_S32P -> SampleFormat.SIGNED_32_BIT_P;
            case AV_SAMPLE_FMT_FLTP -> SampleFormat.FLOAT_P;
            case AV_SAMPLE_FMT_DBLP -> SampleFormat.DOUBLE_P;
            default -> throw new IllegalArgumentException("Cannot convert " + this + " to a valid sample format");
        };
    }

    /**
     * Each case inverts the matching toSampleFormat case, so AV_SAMPLE_FMT_S16P converted to
     * SIGNED_16_BIT_P and back gives AV_SAMPLE_FMT_S16P again. A SampleFormat that reaches the
     * default throws IllegalArgumentException, and a null argument makes the switch throw
     * NullPointerException.
     */
    public static AVSampleFormat fromSampleFormat(SampleFormat sampleFormat) {
        return switch (sampleFormat) {
            case UNSIGNED_8_BIT -> AV_SAMPLE_FMT_U8;
            case SIGNED_16_BIT -> AV_SAMPLE_FMT_S16;
            case SIGNED_32_BIT -> AV_SAMPLE_FMT_S32;
            case FLOAT -> AV_SAMPLE_FMT_FLT;
            case DOUBLE -> AV_SAMPLE_FMT_DBL;
            case UNSIGNED_8_BIT_P -> AV_SAMPLE_FMT_U8P;
            case SIGNED_16_BIT_P -> AV_SAMPLE_FMT_S16P;
            case SIGNED_32_BIT_P -> AV_SAMPLE_FMT_S32P;
            case FLOAT_P -> AV_SAMPLE_FMT_FLTP;
            case DOUBLE_P -> AV_SAMPLE_FMT_DBLP;
            default ->
                    throw new IllegalArgumentException("cannot convert " + sampleFormat + " to a AVSampleFormat");
        };
    }

    /**
     * Delegates to AVUtilLib.av_get_sample_fmt_name with this constant.
     */
    public String get_sample_fmt_name() {
        return AVUtilLib.av_get_sample_fmt_name(this);
    }
}
