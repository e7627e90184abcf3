/*
 * Maps a native libavcodec codec context to Java. Most members are native accessors that read or
 * write one struct field, and a few add logic on the Java side. The usual order is alloc with a
 * codec, setting fields, open with the same codec and an optional dictionary, then send/receive
 * through encode_video2 or encode_audio2. flush_buffers resets the codec, and free releases the
 * native memory. codec_tag is stored as a raw int but exposed as a byte-swapped FourCC. getBuffer2
 * and getFormat install Java callbacks on the native side, and native constants are fetched once
 * when the class initializes.
 */
package de.lanteno.ffmpeg.jni.avcodec;

import de.lanteno.ffmpeg.FfmpegException;
import de.lanteno.ffmpeg.jni.avutil.AVBufferRef;
import de.lanteno.ffmpeg.jni.avutil.AVChannelLayout;
import de.lanteno.ffmpeg.jni.avutil.AVColorPrimaries;
import de.lanteno.ffmpeg.jni.avutil.AVColorRange;
import de.lanteno.ffmpeg.jni.avutil.AVColorSpace;
import de.lanteno.ffmpeg.jni.avutil.AVColorTransferCharacteristic;
import de.lanteno.ffmpeg.jni.avutil.AVDictionary;
import de.lanteno.ffmpeg.jni.avutil.AVFrame;
import de.lanteno.ffmpeg.jni.avutil.AVMediaType;
import de.lanteno.ffmpeg.jni.avutil.AVPixelFormat;
import de.lanteno.ffmpeg.jni.avutil.AVRational;
import de.lanteno.ffmpeg.jni.avutil.AVSampleFormat;
import de.lanteno.ffmpeg.jni.avutil.AVUtilLib;
import de.lanteno.jni.BytePointer;
import de.lanteno.jni.IntPointer;
import de.lanteno.jni.NativeAlias;
import de.lanteno.jni.NativeBinding;
import de.lanteno.jni.NativeFunction;
import de.lanteno.jni.NativeOnly;
import de.lanteno.jni.NativeRename;
import de.lanteno.jni.PPointer;
import de.lanteno.jni.PlatformTarget;
import de.lanteno.jni.Pointer;
import de.lanteno.jni.STDLib;
import de.lanteno.jni.Struct;
import de.lanteno.media.av.FourCC;

@PlatformTarget(name = "libavcodec/avcodec.h")
public class AVCodecContext extends Struct<AVCodecContext> {

	/**
	 * SIZEOF and every static final int below are read through native calls during class
	 * initialization. If the native library is not loaded when this class is first used,
	 * initialization fails.
	 */
	public static final long SIZEOF = SIZEOF();

	/**
	 * Wraps an existing native address without allocating anything; alloc is this class's factory
	 * for a new native context.
	 */
	protected AVCodecContext(long peer) {
		super(peer);
	}

	// media_type
	
	public native AVMediaType codec_type();
	
	public native void codec_type(
			AVMediaType value);
	
	// AVCodec

	public native Pointer<AVCodec> codec();
	
	// AVCodecID

	public native AVCodecID codec_id();
	
	public native void codec_id(
			AVCodecID value);

	// four cc

	public FourCC codec_tag() {
		// A raw tag of 0 means no tag and is returned as null. Any other value becomes a FourCC
		// and is byte-swapped, the same swap the setter applies before writing.
		int value = codecTagValue();
		if (value!=0) {
			return FourCC.fromInt(value).byteSwapped();
		}
		return null;
	}
	
	public void codec_tag(FourCC value) {
		// A null FourCC clears the field by storing 0, which matches the getter's rule that 0
		// reads back as null.
		if (value!=null) {
			codecTagValue(
					value.byteSwapped().getCode());
		}
		else {
			codecTagValue(0);
		}
	}
	
	/**
	 * Java cannot overload codec_tag by return type alone, so the raw int accessors get a
	 * different Java name, and NativeRename binds them to the codec_tag field.
	 */
	@NativeRename(name = "codec_tag")
	private native int codecTagValue();
	
	@NativeRename(name = "codec_tag")
	private native void codecTagValue(
			int value);
	
	// bit rate;
	
	public native int bit_rate();
	
	public native void bit_rate(
			int value);

	// resolution

	public native int coded_width();
	
	public native void coded_width(
			int value);
	
	public native int coded_height();
	
	public native void coded_height(
			int value);

	// pixel format
	
	public native AVPixelFormat pix_fmt();
	
	public native void pix_fmt(
			AVPixelFormat value);
	
	// bits_per_coded_sample
	
	public native int bits_per_coded_sample();
	
	public native void bits_per_coded_sample(
			int value);
	
	// thread count
	
	public native int thread_count();
	
	public native void thread_count(
			int value);
	
	// profile
	
	public native int profile();
	
	public native void profile(
			int value);
	
	// level
	
	public native int level();
	
	public native void level(
			int value);
	
	/**
	 * Native macro value, cached below as AV_LEVEL_UNKNOWN so that level() can be compared against
	 * it.
	 */
	@NativeFunction
	private static native int AV_LEVEL_UNKNOWN();
	
	// skip frames

	public native int skip_loop_filter();
	
	public native void skip_loop_filter(
			int value);
	
	public native int skip_idct();
	
	public native void skip_idct(
			int value);

	public native int skip_frame();
	
	public native void skip_frame(
			int value);
	
	// flags
	
	public native int flags();
	
	/**
	 * Writes the whole int. To set one bit, read flags(), OR in a value such as
	 * AV_CODEC_FLAG_GLOBAL_HEADER, and write the result back.
	 */
	public native void flags(
			int value);
	
	public native int flags2();
	
	public native void flags2(
			int value);
	
	// extradata
	
	public native BytePointer extradata();
	
	/**
	 * Only the pointer is stored. extradata_size is a separate field and has to be set to the
	 * buffer's length alongside it.
	 */
	public native void extradata(
			@NativeAlias(name = "uint8_t*") BytePointer value);
	
	public native int extradata_size();
	
	public native void extradata_size(
			int value);
	
	// time_base
	
	public native AVRational time_base();

	public native void time_base(
			AVRational value);

	public native AVRational pkt_timebase();

	public native void pkt_timebase(
			AVRational value);

	// video delay
	
	public native int delay();
	
	public native void delay(
			int value);
	
	// time_base ticks per frame (deprecated since FFmpeg 6.1)
	
	public native int ticks_per_frame();
	
	public native void ticks_per_frame(
			int value);
	
	// frame rate
	
	public native AVRational framerate();
	
	public native void framerate(
			AVRational value);

	// resolution
	
	public native int width();
	
	public native void width(
			int value);
	
	public native int height();
	
	public native void height(
			int value);

	// gop_size
	
	public native int gop_size();
	
	public native void gop_size(
			int value);
	
	// b frames
	
	public native int has_b_frames();
	
	public native void has_b_frames(
			int value);
	
	public native int max_b_frames();
	
	public native void max_b_frames(
			int value);
	
	// sample aspect ratio

	public native AVRational sample_aspect_ratio();

	public native void sample_aspect_ratio(
			AVRational value);
	
	// intra_dc_precision
	
	public native int intra_dc_precision();
	
	public native void intra_dc_precision(
			int value);
	
	// keyint_min
	
	public native int keyint_min();
	
	public native void keyint_min(
			int value);
	
	// color
	
	public native AVColorPrimaries color_primaries();
	
	public native void color_primaries(
			AVColorPrimaries value);
	
	public native AVColorTransferCharacteristic color_trc();
	
	public native void color_trc(
			AVColorTransferCharacteristic value);

	public native AVColorSpace colorspace();
	
	public native void colorspace(
			AVColorSpace value);

	public native AVColorRange color_range();
	
	public native void color_range(
			AVColorRange value);
	
	// workarounds
	
	public native int workaround_bugs();
	
	public native void workaround_bugs(
			int value);
	
	// strict_std_compliance
	
	public native int strict_std_compliance();
	
	public native void strict_std_compliance(
			int value);
	
	@NativeFunction
	private static native int FF_COMPLIANCE_VERY_STRICT();
	
	@NativeFunction
	private static native int FF_COMPLIANCE_STRICT();
	
	@NativeFunction
	private static native int FF_COMPLIANCE_NORMAL();
	
	@NativeFunction
	private static native int FF_COMPLIANCE_UNOFFICIAL();
	
	@NativeFunction
	private static native int FF_COMPLIANCE_EXPERIMENTAL();
	
	// field_order
	
	public native AVFieldOrder field_order();
	
	public native void field_order(
			AVFieldOrder value);
	
	// audio
	
	public native int sample_rate();
	
	public native void sample_rate(
			int value);
	
	public native AVSampleFormat sample_fmt();
	
	public native void sample_fmt(
			AVSampleFormat value);
	
	public native int frame_size();
	
	public native void frame_size(
			int value);
	
	public native int block_align();
	
	public native void block_align(
			int value);
	
	public native AVChannelLayout ch_layout();
	
	public native void ch_layout(
			AVChannelLayout value);
	
	// functions
	
	public void getBuffer2(GetBuffer2Callback callback) {
		
		// Hands this context's address and the Java callback to an exported native helper, which
		// installs the callback as the context's get_buffer2 hook.
		AVCodecLib.av_codec_context_set_get_buffer2_cb(
				ptr, callback);
	}
	
	public void getFormat(GetFormatCallback callback) {
		
		// Same route as getBuffer2, for the get_format hook, which is offered the candidate pixel
		// formats.
		AVCodecLib.av_codec_context_set_get_format_cb(
				ptr, callback);
	}
	
	// rate control
	
	public native float qblur();
	
	public native void qblur(
			float qblur);
	
	public native int qmin();

	public native void qmin(
			int qmin);

	public native int qmax();
	
	public native void qmax(
			int qmax);
	
	public native int max_qdiff();
	
	public native void max_qdiff(
			int max_qdiff);

	public native int rc_buffer_size();

	public native void rc_buffer_size(
			int rc_buffer_size);
	
	public native int rc_max_rate();
	
	public native void rc_max_rate(
			int rc_max_rate);
	
	public native int rc_min_rate();
	
	public native void rc_min_rate(
			int rc_min_rate);
	
	public native int rc_initial_buffer_occupancy();
	
	public native void rc_initial_buffer_occupancy(
			int rc_initial_buffer_occupancy);

	// error
	
	public native int error_concealment();
	
	public native void error_concealment(
			int value);

	// padding
	
	public native int initial_padding();
	
	public native void initial_padding(
			int initial_padding);
	
	// hw device ctx
	
	public native Pointer<AVBufferRef> hw_device_ctx();
	
	/**
	 * For the device-context hardware method described in AVCodecLib, this must be set before open
	 * is called.
	 */
	public native void hw_device_ctx(
			Pointer<AVBufferRef> hw_device_ctx);
	
	@NativeFunction
	private static native int FF_BUG_QPEL_CHROMA();
	
	@NativeFunction
	private static native int FF_BUG_STD_QPEL();
	
	@NativeFunction
	private static native int FF_BUG_QPEL_CHROMA2();

	@NativeFunction
	private static native int FF_EC_GUESS_MVS();
	
	@NativeFunction
	private static native int FF_EC_DEBLOCK();

	@NativeFunction
	private static native int AV_CODEC_FLAG_GLOBAL_HEADER();
	
	@NativeFunction
	private static native int AV_CODEC_FLAG_INTERLACED_DCT();
	
	@NativeFunction
	private static native int AV_CODEC_FLAG_INTERLACED_ME();
	
	@NativeOnly
	private static native long SIZEOF();
	
	/**
	 * Each constant is read once from its private native function, in declaration order after
	 * SIZEOF. FF_COMPLIANCE_* go with strict_std_compliance, FF_BUG_* with workaround_bugs,
	 * FF_EC_* with error_concealment, and AV_CODEC_FLAG_* with flags.
	 */
	public static final int AV_LEVEL_UNKNOWN = AV_LEVEL_UNKNOWN();

	public static final int FF_COMPLIANCE_VERY_STRICT = FF_COMPLIANCE_VERY_STRICT();
	public static final int FF_COMPLIANCE_STRICT = FF_COMPLIANCE_STRICT();
	public static final int FF_COMPLIANCE_NORMAL = FF_COMPLIANCE_NORMAL();
	public static final int FF_COMPLIANCE_UNOFFICIAL = FF_COMPLIANCE_UNOFFICIAL();
	public static final int FF_COMPLIANCE_EXPERIMENTAL = FF_COMPLIANCE_EXPERIMENTAL();

	public static final int FF_BUG_QPEL_CHROMA = FF_BUG_QPEL_CHROMA();
	public static final int FF_BUG_STD_QPEL = FF_BUG_STD_QPEL();
	public static final int FF_BUG_QPEL_CHROMA2 = FF_BUG_QPEL_CHROMA2();

	public static final int FF_EC_GUESS_MVS = FF_EC_GUESS_MVS();
	public static final int FF_EC_DEBLOCK = FF_EC_DEBLOCK();

	public static final int AV_CODEC_FLAG_GLOBAL_HEADER = AV_CODEC_FLAG_GLOBAL_HEADER();
	public static final int AV_CODEC_FLAG_INTERLACED_DCT = AV_CODEC_FLAG_INTERLACED_DCT();
	public static final int AV_CODEC_FLAG_INTERLACED_ME = AV_CODEC_FLAG_INTERLACED_ME();

	public static AVCodecContext alloc(AVCodec codec) {
		
		// codec must not be null, because its ptr is read before the native call. The new native
		// context is turned into a Java struct through get().
		Pointer<AVCodecContext> context =
				AVCodecLib.avcodec_alloc_context3(
						codec.ptr);
		
		return context.get();
	}
	
	public void flush_buffers() {
		// Discards the codec's buffered internal state while keeping the context allocated.
		AVCodecLib.avcodec_flush_buffers(
				this.ptr);
	}
	
	public void free() {
		
		// avcodec_free_context takes the address of a pointer, so a temporary PPointer holding
		// this.ptr is built for it.
		PPointer<AVCodecContext> h =
				PPointer.pointingTo(this.ptr);
		
		try {
			AVCodecLib.avcodec_free_context(h);
		}
		finally {
			// The holder is released even if the native call throws. The native context is gone
			// after the call, so this object must not be used again.
			STDLib.release(h);
		}
	}
	
	public void open(AVCodec codec, PPointer<AVDictionary> options) {
		
		// options is a pointer to the dictionary pointer. FFmpeg leaves in it the entries the
		// codec did not consume.
		int status =
				AVCodecLib.avcodec_open2(
						this.ptr, codec.ptr,
						options);
		
		// A failing status is passed to checkError, which is where an FfmpegException arises.
		FfmpegException.checkError(status);
	}
	
	/**
	 * Encodes one frame through the send/receive pair and returns true when a packet came out, at
	 * most one a call. A null frame drains the packets the encoder still holds; once drained,
	 * further calls return false.
	 */
	public boolean encode_video2(AVPacket pkt, AVFrame frame) {
		
		// A null frame is passed on as a native NULL, which asks the encoder to start draining.
		int status =
				AVCodecLib.avcodec_send_frame(
						this.ptr, frame == null ? null : frame.ptr);
		
		// When draining, a repeated send answers EOF because the flush was already accepted, so
		// that case is skipped. Example trace: after the last frame, call 1 with null sends 0 and
		// receives a packet, giving true. Call 2 sends EOF, which is ignored, and receives a
		// packet, giving true. A later call gets EOF from receive and gives false. With a real
		// frame, EOF is not excused and goes to checkError.
		if(frame != null || status != AVUtilLib.eofError) {
			FfmpegException.checkError(status);
		}
		
		// Only one receive happens per call, so after the last frame the caller keeps calling with
		// null until false comes back.
		status = AVCodecLib.avcodec_receive_packet(this.ptr, pkt.ptr);
		
		// EAGAIN means the encoder wants more input, and EOF means it is fully drained. Both are
		// normal outcomes and return false instead of raising.
		if(status == AVUtilLib.eagainError || status == AVUtilLib.eofError) {
			return false;
		}
		
		FfmpegException.checkError(status);
		return true;
	}
	
	/**
	 * The audio form of encode_video2: the send/receive pair is the same for both media types.
	 */
	public boolean encode_audio2(AVPacket pkt, AVFrame frame) {
		return encode_video2(pkt, frame);
	}
	
	/**
	 * Same shape as the native get_buffer2 hook: it takes the context, the frame to fill and
	 * flags, and returns an int status. AVCodecLib.avcodec_default_get_buffer2 has a matching
	 * signature to fall back on.
	 */
	@NativeBinding
	public static interface GetBuffer2Callback {
		
		int get_buffer2(
				Pointer<AVCodecContext> context,
				Pointer<AVFrame> frame,
				int flags);
	}
	
	/**
	 * Same shape as the native get_format hook: formats points at the offered pixel-format values,
	 * and the returned int is the chosen format.
	 */
	@NativeBinding
	public static interface GetFormatCallback {
		
		int get_format(
				Pointer<AVCodecContext> context,
				IntPointer formats);
	}
}
