/*
 * Mirrors the FFmpeg audio sample formats as a Java enum and translates between them and the
 * library's own SampleFormat. Native code supplies each constant's integer through value(), and
 * fromValue maps an integer back to a constant by handing values() to PointerHelper.
 * toSampleFormat and fromSampleFormat are inverses over the ten packed and planar formats, while
 * NONE and NB have no SampleFormat partner.
 */
package de.lanteno.ffmpeg.jni.avutil;

import de.lanteno.jni.IntEnum;
import de.lanteno.jni.Imports;
import de.lanteno.jni.PointerHelper;
import de.lanteno.media.codec.SampleFormat;

/**
 * Audio sample formats, as declared in <code>libavutil/samplefmt.h</code>.
 */
@Imports(value = "libavutil/samplefmt.h")
public enum AVSampleFormat implements IntEnum<AVSampleFormat>
{
    AV_SAMPLE_FMT_NONE, ///< unknown/invalid
    AV_SAMPLE_FMT_U8,   ///< unsigned 8 bits
    AV_SAMPLE_FMT_S16,  ///< signed 16 bits
    AV_SAMPLE_FMT_S32,  ///< signed 32 bits
    AV_SAMPLE_FMT_FLT,  ///< float
    AV_SAMPLE_FMT_DBL,  ///< double
    AV_SAMPLE_FMT_U8P,  ///< unsigned 8 bits, planar
    AV_SAMPLE_FMT_S16P, ///< signed 16 bits, planar
    AV_SAMPLE_FMT_S32P, ///< signed 32 bits, planar
    AV_SAMPLE_FMT_FLTP, ///< float, planar
    AV_SAMPLE_FMT_DBLP, ///< double, planar
    /**
     * Not a real format but a count, so toSampleFormat rejects it with IllegalArgumentException.
     */
    AV_SAMPLE_FMT_NB;   ///< Number of sample formats

    /**
     * Native code supplies the integer, so it need not equal ordinal().
     */
    @Override
    public native int value();

    public static AVSampleFormat fromValue(final int value)
    {
        return (AVSampleFormat) PointerHelper.enumOf(value, values());
    }

    public SampleFormat toSampleFormat()
    {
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
            // NONE maps to null instead of failing, so callers must check for null. Only NB
            // reaches the default branch below.
            case AV_SAMPLE_FMT_NONE:
                return null;
            default:
                throw new IllegalArgumentException("Cannot convert " + this + " to a valid sample format");
        }
    }

    public static AVSampleFormat fromSampleFormat(SampleFormat sampleFormat)
    {
        // A null argument throws NullPointerException at this switch. Any SampleFormat constant
        // other than the ten listed falls to the default and throws IllegalArgumentException.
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
            default:
                throw new IllegalArgumentException("cannot convert " + sampleFormat + " to a AVSampleFormat");
        }
    }

    /**
     * av_get_sample_fmt_name is package-private, so code outside this package reaches it only
     * through this method.
     */
    public String get_sample_fmt_name()
    {
        return AVUtilLib.av_get_sample_fmt_name(this);
    }
}
