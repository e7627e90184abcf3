/*
 * Maps a native codec-parameters struct to Java, with native accessors that each read or write one
 * field. The helpers copy data through AVCodecLib: from_context fills parameters from a codec
 * context, to_context writes these parameters into one, and copy duplicates them into another
 * parameters struct. Each reports a failing status through FfmpegException.checkError and returns
 * the destination pointer, so calls can be chained. safeFree releases the native struct and hands
 * back null for reassignment. codec_tag uses the same byte-swapped FourCC mapping as
 * AVCodecContext.
 */
package de.lanteno.ffmpeg.jni.avcodec;

import de.lanteno.ffmpeg.FfmpegException;
import de.lanteno.ffmpeg.jni.avutil.AVChannelLayout;
import de.lanteno.ffmpeg.jni.avutil.AVChromaLocation;
import de.lanteno.ffmpeg.jni.avutil.AVColorPrimaries;
import de.lanteno.ffmpeg.jni.avutil.AVColorRange;
import de.lanteno.ffmpeg.jni.avutil.AVColorSpace;
import de.lanteno.ffmpeg.jni.avutil.AVColorTransferCharacteristic;
import de.lanteno.ffmpeg.jni.avutil.AVMediaType;
import de.lanteno.ffmpeg.jni.avutil.AVRational;
import de.lanteno.jni.BytePointer;
import de.lanteno.jni.NativeAlias;
import de.lanteno.jni.NativeOnly;
import de.lanteno.jni.NativeRename;
import de.lanteno.jni.PPointer;
import de.lanteno.jni.PlatformTarget;
import de.lanteno.jni.Pointer;
import de.lanteno.jni.STDLib;
import de.lanteno.jni.Struct;
import de.lanteno.media.av.FourCC;

@PlatformTarget(name = "libavcodec/avcodec.h")
public class AVCodecParameters extends Struct<AVCodecParameters> {

	public static final long SIZEOF = SIZEOF();
	
	@NativeOnly
	private static native long SIZEOF();
	
	private AVCodecParameters(long address) {
		super(address);
	}

	/**
	 * Static because the destination is the params argument rather than this. The codec context is
	 * the source, and params is returned unchanged after a successful copy.
	 */
	public static Pointer<AVCodecParameters> from_context(
			Pointer<AVCodecParameters> params, Pointer<AVCodecContext> codec) {
		
		int status =
				AVCodecLib.avcodec_parameters_from_context(
						params, codec);
		FfmpegException.checkError(status);
		
		return params;
	}

	/**
	 * The direction is the opposite of from_context: this struct is the source and codec is the
	 * target. The native argument order is therefore codec, then ptr.
	 */
	public Pointer<AVCodecContext> to_context(
			Pointer<AVCodecContext> codec) {
		
		int status =
				AVCodecLib.avcodec_parameters_to_context(
						codec, ptr);
		FfmpegException.checkError(status);
		
		return codec;
	}
	
	/**
	 * Both paths return null, so a caller can write params = safeFree(params) to drop the
	 * reference in the same step. A null argument does nothing.
	 */
	public static AVCodecParameters safeFree(AVCodecParameters params) {
		
		if (params==null) {
			return null;
		}
		
		return safeFree(
				params.ptr);
	}
	
	private static AVCodecParameters safeFree(Pointer<AVCodecParameters> params) {
		
		// A null pointer or a zero address is skipped, so freeing an empty reference makes no
		// native call.
		if (params != null && params.getPeer()!=0L) {
			
			// avcodec_parameters_free takes the address of a pointer, so a one-slot holder is
			// allocated and given this address. The holder is released in the finally block even
			// if the native call throws.
			PPointer<AVCodecParameters> h = PPointer.allocate(AVCodecParameters.class);
			h.set(params);
			
			try {
				AVCodecLib.avcodec_parameters_free(h);
			}
			finally {
				STDLib.release(h);
			}
		}
		
		return null;
	}
	
	/**
	 * this is the source and dst the target; the native call takes them in the order dst, ptr.
	 */
	public Pointer<AVCodecParameters> copy(Pointer<AVCodecParameters> dst) {
		
		int status =
				AVCodecLib.avcodec_parameters_copy(
                        dst, ptr);
		FfmpegException.checkError(status);
		
		return dst;
	}

	public native AVMediaType codec_type();
	public native void codec_type(AVMediaType codecType);

	public native AVCodecID codec_id();
	public native void codec_id(AVCodecID codecId);

	public FourCC codec_tag() {
		// 0 maps to null, and any other value is byte-swapped into a FourCC, the same as in
		// AVCodecContext.
		int value = codecTagValue();
		if (value!=0) {
			return FourCC.fromInt(value).byteSwapped();
		}
		return null;
	}
	
	public void codec_tag(FourCC value) {
		if (value!=null) {
			codecTagValue(
					value.byteSwapped().getCode());
		}
		else {
			codecTagValue(0);
		}
	}
	
	/**
	 * Java cannot overload codec_tag by return type alone, so the raw int accessors use another
	 * name, and NativeRename binds them to the field.
	 */
	@NativeRename(name = "codec_tag")
	private native int codecTagValue();
	
	@NativeRename(name = "codec_tag")
	private native void codecTagValue(
			int value);

	/**
	 * The pointer and extradata_size are separate fields, and the size has to be kept equal to the
	 * buffer's length.
	 */
	public native BytePointer extradata();
	public native void extradata(@NativeAlias(name = "uint8_t*") BytePointer extradata);

	public native int extradata_size();
	public native void extradata_size(int extradataSize);

	/**
	 * A plain int whose meaning follows codec_type: a pixel format for video, a sample format for
	 * audio.
	 */
	public native int format();
	public native void format(int format);

	/**
	 * int64_t here, so large bit rates fit without truncation in this struct.
	 */
	public native long bit_rate();
	public native void bit_rate(@NativeAlias(name = "int64_t") long bitRate);

	public native int bits_per_coded_sample();
	public native void bits_per_coded_sample(int bitsPerCodedSample);

	public native int bits_per_raw_sample();
	public native void bits_per_raw_sample(int bitsPerRawSample);

	public native int profile();
	public native void profile(int profile);

	public native int level();
	public native void level(int level);

	public native int width();
	public native void width(int widthInPixels);

	public native int height();
	public native void height(int heightInPixels);

	public native AVRational sample_aspect_ratio();
	public native void sample_aspect_ratio(AVRational clip);

	public native AVFieldOrder field_order();
	public native void field_order(AVFieldOrder fieldOrder);

	public native AVColorRange color_range();
	public native void color_range(AVColorRange clrRng);
	
	public native AVColorPrimaries color_primaries();
	public native void color_primaries(AVColorPrimaries clrPri);
	
	public native AVColorTransferCharacteristic color_trc();
	public native void color_trc(AVColorTransferCharacteristic clrTrk);
	
	public native AVColorSpace color_space();
	public native void color_space(AVColorSpace clrSpc);
	
	public native AVChromaLocation chroma_location();
	public native void chroma_location(AVChromaLocation chromaLoc);

	/**
	 * Counts the entries at coded_side_data; keep the two fields in step when either one changes.
	 */
	public native int nb_coded_side_data();
	public native void nb_coded_side_data(int value);

	public native Pointer<AVPacketSideData> coded_side_data();
	public native void coded_side_data(Pointer<AVPacketSideData> coded_side_data);

	public native int video_delay();
	public native void video_delay(int videoDelay);

	public native AVChannelLayout ch_layout();
	public native void ch_layout(AVChannelLayout ch_layout);

	public native int sample_rate();
	public native void sample_rate(int sampleRate);

	public native int block_align();
	public native void block_align(int blockAlign);

	public native int frame_size();
	public native void frame_size(int frameSize);

	public native int initial_padding();
	public native void initial_padding(int initialPadding);

	public native int trailing_padding();
	public native void trailing_padding(int trailingPadding);

	public native int seek_preroll();
	public native void seek_preroll(int seekPreroll);
}
