/*
 * Mirrors the native sample format enumeration as a Java enum whose integer codes come from native
 * code, and translates it to and from the library's own SampleFormat. fromValue turns a native
 * integer into a constant, toSampleFormat and fromSampleFormat convert in each direction, and
 * get_sample_fmt_name asks the native library for the format's name.
 */
package de.lanteno.ffmpeg.jni.avutil;

import de.lanteno.jni.Include;
import de.lanteno.jni.IntEnum;
import de.lanteno.jni.JNI;
import de.lanteno.media.av.SampleFormat;

@Include(header="libavutil/samplefmt.h")
public enum AVSampleFormat implements IntEnum<AVSampleFormat> {
	AV_SAMPLE_FMT_NONE,
	AV_SAMPLE_FMT_U8,			///< unsigned 8 bits
	AV_SAMPLE_FMT_S16,			///< signed 16 bits
	AV_SAMPLE_FMT_S32,			///< signed 32 bits
	AV_SAMPLE_FMT_FLT,			///< float
	AV_SAMPLE_FMT_DBL,			///< double

	AV_SAMPLE_FMT_U8P,			///< unsigned 8 bits, planar
	AV_SAMPLE_FMT_S16P,			///< signed 16 bits, planar
	AV_SAMPLE_FMT_S32P,			///< signed 32 bits, planar
	AV_SAMPLE_FMT_FLTP,			///< float, planar
	AV_SAMPLE_FMT_DBLP,			///< double, planar
	AV_SAMPLE_FMT_S64,			///< signed 64 bits
	AV_SAMPLE_FMT_S64P,			///< signed 64 bits, planar

	AV_SAMPLE_FMT_NB,			///< Number of sample formats

    ;



    /**
     * Passes every constant to JNI.byValue, which resolves the integer against them.
     */
    public static AVSampleFormat fromValue(int format) {
        return JNI.byValue(format, AVSampleFormat.values());
    }

    /**
     * Each constant's integer code is fetched from native code rather than taken from its position
     * here.
     */
    @Override
    public native int value();

    public SampleFormat toSampleFormat() {
        // NONE maps to null rather than throwing. S64, S64P and NB have no case and reach the
        // default branch, which throws IllegalArgumentException.
        return switch(this) {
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

    public static AVSampleFormat fromSampleFormat(SampleFormat format) {
        // Inverse of toSampleFormat for the ten interleaved and planar formats. Any other
        // SampleFormat value throws IllegalArgumentException.
        return switch(format) {
            case UNSIGNED_8_BIT -> AV_SAMPLE_FMT_U8 ;
            case SIGNED_16_BIT -> AV_SAMPLE_FMT_S16 ;
            case SIGNED_32_BIT -> AV_SAMPLE_FMT_S32 ;
            case FLOAT -> AV_SAMPLE_FMT_FLT ;
            case DOUBLE -> AV_SAMPLE_FMT_DBL ;
            case UNSIGNED_8_BIT_P -> AV_SAMPLE_FMT_U8P ;
            case SIGNED_16_BIT_P -> AV_SAMPLE_FMT_S16P ;
            case SIGNED_32_BIT_P -> AV_SAMPLE_FMT_S32P ;
            case FLOAT_P -> AV_SAMPLE_FMT_FLTP ;
            case DOUBLE_P -> AV_SAMPLE_FMT_DBLP ;
            default ->
                throw new IllegalArgumentException("cannot convert " + format + " to a AVSampleFormat");
        };
    }


    /**
     * The native av_get_sample_fmt_name is package-private in AVUtilLib, so this method is the
     * public route to the name.
     */
    public String get_sample_fmt_name() {
        return AVUtilLib.av_get_sample_fmt_name(this);
    }


}
