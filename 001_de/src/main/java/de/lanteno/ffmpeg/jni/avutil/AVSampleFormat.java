/*
 * Mirrors libavutil's sample format enumeration and maps each of its ten concrete formats to
 * exactly one SampleFormat, in both directions. The integer for each constant comes from native
 * code through value(), and fromValue resolves an integer through JNI.enumFromValue. The readable
 * name is looked up through AVUtilLib.
 */
package de.lanteno.ffmpeg.jni.avutil;

import de.lanteno.jni.Include;
import de.lanteno.jni.IntEnum;
import de.lanteno.jni.JNI;
import de.lanteno.media.av.SampleFormat;

@Include(value="libavutil/samplefmt.h")
public enum AVSampleFormat implements IntEnum<AVSampleFormat> {
	
	AV_SAMPLE_FMT_NONE,
     /**
      * unsigned 8 bits
      */
	AV_SAMPLE_FMT_U8,
     /**
      * signed 16 bits
      */
	AV_SAMPLE_FMT_S16,
     /**
      * signed 32 bits
      */
	AV_SAMPLE_FMT_S32,
     /**
      * float
      */
	AV_SAMPLE_FMT_FLT,
     /**
      * double
      */
	AV_SAMPLE_FMT_DBL,

     /**
      * unsigned 8 bits, planar
      */
	AV_SAMPLE_FMT_U8P,
     /**
      * signed 16 bits, planar
      */
	AV_SAMPLE_FMT_S16P,
     /**
      * signed 32 bits, planar
      */
	AV_SAMPLE_FMT_S32P,
     /**
      * float, planar
      */
	AV_SAMPLE_FMT_FLTP,
     /**
      * double, planar
      */
	AV_SAMPLE_FMT_DBLP,

	/**
	 * This is a count sentinel, not a format: no SampleFormat maps to it, and toSampleFormat
	 * throws for it.
	 */
	AV_SAMPLE_FMT_NB;
	
	@Override
	public native int value();
	
	public static AVSampleFormat fromValue(int value) {
		return JNI.enumFromValue(value, AVSampleFormat.values());
	}
	
	/**
	 * AV_SAMPLE_FMT_NONE yields null rather than an exception, so callers must check the result.
	 * Only AV_SAMPLE_FMT_NB reaches the default branch.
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
				return null;
			default:
				throw new IllegalArgumentException("Cannot convert "+this+" to a valid sample format");
		}
	}

	/**
	 * No SampleFormat maps to AV_SAMPLE_FMT_NONE or AV_SAMPLE_FMT_NB. A SampleFormat constant
	 * without a case here throws IllegalArgumentException, and a null argument throws
	 * NullPointerException from the switch.
	 */
	public static AVSampleFormat fromSampleFormat(final SampleFormat sampleFormat) {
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
				throw new IllegalArgumentException("cannot convert "+sampleFormat+" to a AVSampleFormat");
		}
	}

	/**
	 * Passes this constant to the native av_get_sample_fmt_name binding and returns the string it
	 * gives back.
	 */
	public String get_sample_fmt_name() {
		return AVUtilLib.av_get_sample_fmt_name(this);
	}
}
