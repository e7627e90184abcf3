/*
 * Exposes the native codec context: most members are native getter/setter pairs over its fields,
 * while the Java methods run its lifecycle through AVCodecLib. A context comes from alloc, is
 * configured with the setters and opened with open. It is then fed through the encode or decode
 * methods and released by close and then free. Constants are read from native macros at class
 * initialization. Native results are checked through FFmpegException.checkError, except in
 * decode_audio4, which tests the sign itself.
 */
package de.lanteno.ffmpeg.jni.avcodec;

import de.lanteno.ffmpeg.FFmpegException;
import de.lanteno.ffmpeg.jni.avutil.AVColorRange;
import de.lanteno.ffmpeg.jni.avutil.AVColorSpace;
import de.lanteno.ffmpeg.jni.avutil.AVDictionary;
import de.lanteno.ffmpeg.jni.avutil.AVFrame;
import de.lanteno.ffmpeg.jni.avutil.AVMediaType;
import de.lanteno.ffmpeg.jni.avutil.AVPixelFormat;
import de.lanteno.ffmpeg.jni.avutil.AVRational;
import de.lanteno.ffmpeg.jni.avutil.AVSampleFormat;
import de.lanteno.ffmpeg.jni.avutil.AVUtilLib;
import de.lanteno.jni.NativeBinding;
import de.lanteno.jni.Block;
import de.lanteno.jni.IntPointer;
import de.lanteno.jni.PPointer;
import de.lanteno.jni.Pointer;
import de.lanteno.jni.Struct;
import de.lanteno.jni.Labeled;
import de.lanteno.jni.Tagged;
import de.lanteno.jni.Lookup;
import de.lanteno.jni.Imports;
import de.lanteno.jni.Marked;
import de.lanteno.media.av.FourCC;

@Imports("libavcodec/avcodec.h")
public class AVCodecContext extends Struct<AVCodecContext> {

	/**
	 * Size of the native struct, fetched from the native side at class initialization.
	 */
	public static final long SIZEOF = SIZEOF();

	/**
	 * Shape of the get_buffer2 hook: given the context and a frame, it provides the frame's
	 * buffers and returns an int status; getBuffer2 installs it wrapped in a Block.
	 */
	@Marked
	public static interface GetBuffer2Callback {
		public int get_buffer2(Pointer<AVCodecContext> s,
		                        Pointer<AVFrame> pic, int flags);
	}

	protected AVCodecContext(long address) {
		super(address);
	}

	public native AVMediaType codec_type();

	public native void codec_type(AVMediaType type);

	public native Pointer<AVCodec> codec();

	public native AVCodecID codec_id();

	public native void codec_id(AVCodecID id);

	/**
	 * Zero means no tag and maps to null. The stored int holds the four characters in the reverse
	 * of FourCC.fromInt's order. Both accessors apply reversed(), so a tag written through
	 * codec_tag(FourCC) reads back equal.
	 */
	public FourCC codec_tag() {
		int tag = codec_tag0();
		return tag != 0 ? FourCC.fromInt(tag).byteSwapped() : null;
	}

	/**
	 * Null is stored as zero, the value the getter turns back into null.
	 */
	public void codec_tag(FourCC tag) {
		codec_tag0(tag != null ? tag.reversed().toInt() : 0);
	}

	/**
	 * Kept private so that callers go through the FourCC accessors, which apply the byte reversal.
	 */
	@Lookup("codec_tag")
	private native int codec_tag0();

	@Lookup("codec_tag")
	private native void codec_tag0(int tag);

	public native int bit_rate();

	public native void bit_rate(int bit_rate);

	public native int coded_width();

	public native void coded_width(int width);

	public native int coded_height();

	public native void coded_height(int height);

	public native AVPixelFormat pix_fmt();

	public native void pix_fmt(AVPixelFormat pix_fmt);

	public native int bits_per_coded_sample();

	public native void bits_per_coded_sample(int bits_per_sample);

	public native Pointer<AVFrame> coded_frame();

	private native void coded_frame(Pointer<AVFrame> frame);

	public native int thread_count();

	public native void thread_count(int count);

	public native int profile();

	public native void profile(int profile);

	public native int level();

	public native void level(int level);

	@Tagged
	private static native int FF_LEVEL_UNKNOWN();

	public native int flags();

	public native void flags(int flags);

	public native int flags2();

	public native void flags2(int flags2);

	public native Pointer<Byte> extradata();

	/**
	 * Labeled fixes the native parameter type as uint8_t*; extradata_size has to be set to match
	 * the buffer.
	 */
	public native void extradata(@Labeled("uint8_t*") Pointer<Byte> data);

	public native int extradata_size();

	public native void extradata_size(int size);

	public native AVRational time_base();

	public native void time_base(AVRational timeBase);

	public native AVRational pkt_timebase();

	public native void pkt_timebase(AVRational timeBase);

	public native int delay();

	public native void delay(int delay);

	public native int ticks_per_frame();

	public native void ticks_per_frame(int tickPerFrame);

	public native int width();

	public native void width(int width);

	public native int height();

	public native void height(int height);

	public native int gop_size();

	public native void gop_size(int size);

	public native int has_b_frames();

	public native void has_b_frames(int hasBframes);

	public native int max_b_frames();

	public native void max_b_frames(int bFrames);

	public native AVRational sample_aspect_ratio();

	public native void sample_aspect_ratio(AVRational ratio);

	public native int scenechange_threshold();

	public native void scenechange_threshold(int threshold);

	public native int intra_dc_precision();

	public native void intra_dc_precision(int precission);

	public native int keyint_min();

	public native void keyint_min(int interval);

	public native AVColorPrimaries color_primaries();

	public native void color_primaries(AVColorPrimaries primaries);

	public native AVColorTransferCharacteristic color_trc();

	public native void color_trc(AVColorTransferCharacteristic trc);

	public native AVColorSpace colorspace();

	public native void colorspace(AVColorSpace colorSpace);

	public native AVColorRange color_range();

	public native void color_range(AVColorRange colorRange);

	public native int workaround_bugs();

	public native void workaround_bugs(int bug);

	public native int strict_std_compliance();

	public native void strict_std_compliance(int strictnes);

	public native AVFieldOrder field_order();

	public native void field_order(AVFieldOrder order);

	public native int sample_rate();

	public native void sample_rate(int samplerate);

	public native int channels();

	public native void channels(int channels);

	public native AVSampleFormat sample_fmt();

	public native void sample_fmt(AVSampleFormat sampleFmt);

	public native int frame_size();

	public native void frame_size(int size);

	public native int block_align();

	public native void block_align(int align);

	public native long channel_layout();

	public native void channel_layout(long layout);

	/**
	 * Cached from the native macro once, for comparing against level().
	 */
	public static final int
		FF_LEVEL_UNKNOWN = FF_LEVEL_UNKNOWN();

	/**
	 * Allocates through avcodec_alloc_context3 and wraps the returned pointer; a null codec fails
	 * here because its ptr is read directly.
	 */
	public static AVCodecContext alloc(AVCodec codec) {
		return AVCodecLib.avcodec_alloc_context3(codec.ptr).get();
	}

	public void flush_buffers() {
		AVCodecLib.avcodec_flush_buffers(ptr);
	}

	/**
	 * avcodec_close ends the open state but leaves the struct allocated, so call it before free,
	 * which hands the memory to av_free; nothing may touch the object after free.
	 */
	public void close() {
		AVCodecLib.avcodec_close(ptr);
	}

	public void free() {
		AVUtilLib.av_free(ptr);
	}

	/**
	 * Opens with the given codec; options may point to a dictionary that avcodec_open2 consumes,
	 * leaving behind the entries it did not use. The return code goes to
	 * FFmpegException.checkError.
	 */
	public void open(AVCodec codec, PPointer<AVDictionary> options) {
		FFmpegException.checkError(AVCodecLib.avcodec_open2(ptr, codec.ptr, options));
	}

	/**
	 * Encodes frame into pkt; true means the got-packet flag was set, so pkt holds output. A null
	 * frame is passed as a null pointer, which makes the encoder drain delayed packets, so callers
	 * repeat it until false.
	 */
	public boolean encode_video2(AVPacket pkt, AVFrame frame) {
		IntPointer ppi = IntPointer.allocate().collect();
		FFmpegException.checkError(AVCodecLib.avcodec_encode_video2(ptr, pkt.ptr, frame == null ? null : frame.ptr, ppi));
		return ppi.getValue() != 0;
	}

	/**
	 * Audio counterpart of encode_video2 with the same true and null-frame meanings.
	 */
	public boolean encode_audio2(AVPacket pkt, AVFrame frame) {
		IntPointer got = IntPointer.allocate().collect();
		FFmpegException.checkError(AVCodecLib.avcodec_encode_audio2(ptr, pkt.ptr, frame == null ? null : frame.ptr, got));
		return got.getValue() != 0;
	}

	/**
	 * True only when the got-picture flag is set, since a packet can be consumed without yielding
	 * a picture.
	 */
	public boolean decode_video2(AVFrame pic, AVPacket pkt) {
		IntPointer ppi = IntPointer.allocate().collect();
		FFmpegException.checkError(AVCodecLib.avcodec_decode_video2(ptr, pic.ptr, ppi, pkt.ptr));
		return ppi.getValue() != 0;
	}

	/**
	 * Decodes one frame and moves pkt past the consumed bytes, so a packet holding several frames
	 * can be drained by calling again while pkt.size() stays positive.
	 */
	public boolean decode_audio4(AVFrame pic, AVPacket pkt) {
		IntPointer ppi = IntPointer.allocate().collect();
		int remaining = AVCodecLib.avcodec_decode_audio4(ptr, pic.ptr, ppi, pkt.ptr);

		// A negative result is an error code, not a byte count, and must not reach the pointer
		// arithmetic below.
		if (remaining < 0) {
			throw new FFmpegException(FFmpegException.describeError(remaining));
		}

		// Example: size 1000 and a result of 400 leave size 600 and data 400 bytes further on.
		pkt.size(pkt.size() - remaining);
		pkt.data(pkt.data().plus(remaining));

		return ppi.getValue() != 0;
	}

	/**
	 * Installs cb as the context's get_buffer2 hook through a native helper;
	 * AVCodecLib.avcodec_default_get_buffer2 gives a callback the default allocation.
	 */
	public void getBuffer2(Block<AVCodecContext.GetBuffer2Callback> cb) {
		AVCodecLib.av_codec_context_set_get_buffer2_b(ptr, cb);
	}

	public native int refcounted_frames();

	public native void refcounted_frames(int refcounted);

	public native float qblur();

	public native void qblur(float blur);

	public native int qmin();

	public native void qmin(int qmin);

	public native int qmax();

	public native void qmax(int qmax);

	public native int max_qdiff();

	public native void max_qdiff(int maxDiff);

	public native int rc_buffer_size();

	public native void rc_buffer_size(int bufferSize);

	public native int rc_max_rate();

	public native void rc_max_rate(int maxRate);

	public native int rc_min_rate();

	public native void rc_min_rate(int minRate);

	public native int rc_initial_buffer_occupancy();

	public native void rc_initial_buffer_occupancy(int occupancy);

	public native int error_concealment();

	public native void error_concealment(int concealment);

	/**
	 * Bits for workaround_bugs, each read from its native macro.
	 */
	public static final int
		FF_BUG_QPEL_CHROMA = FF_BUG_QPEL_CHROMA(),
		FF_BUG_STD_QPEL = FF_BUG_STD_QPEL(),
		FF_BUG_QPEL_CHROMA2 = FF_BUG_QPEL_CHROMA2();

	@Tagged
	private static native int FF_BUG_QPEL_CHROMA();

	@Tagged
	private static native int FF_BUG_STD_QPEL();

	@Tagged
	private static native int FF_BUG_QPEL_CHROMA2();

	/**
	 * Bits for error_concealment, read the same way.
	 */
	public static final int
		FF_EC_GUESS_MVS = FF_EC_GUESS_MVS(),
		FF_EC_DEBLOCK = FF_EC_DEBLOCK();

	@Tagged
	private static native int FF_EC_GUESS_MVS();

	@Tagged
	private static native int FF_EC_DEBLOCK();

	public native int initial_padding();

	public native void initial_padding(int initialPadding);

	/**
	 * Bits for flags(), combined with bitwise OR; CODEC_FLAG_GLOBAL_HEADER makes the encoder put
	 * stream headers in extradata.
	 */
	public static final int
		CODEC_FLAG_GLOBAL_HEADER = CODEC_FLAG_GLOBAL_HEADER(),
		CODEC_FLAG_INTERLACED_DCT = CODEC_FLAG_INTERLACED_DCT(),
		CODEC_FLAG_INTERLACED_ME = CODEC_FLAG_INTERLACED_ME();

	@Tagged
	private static native int CODEC_FLAG_GLOBAL_HEADER();

	@Tagged
	private static native int CODEC_FLAG_INTERLACED_DCT();

	@Tagged
	private static native int CODEC_FLAG_INTERLACED_ME();

	@NativeBinding
	private static native long SIZEOF();

}
