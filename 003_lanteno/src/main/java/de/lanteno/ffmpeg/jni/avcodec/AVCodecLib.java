package de.lanteno.ffmpeg.jni.avcodec;

import de.lanteno.ffmpeg.jni.FFmpegLibrary;
import de.lanteno.ffmpeg.jni.avutil.AVDictionary;
import de.lanteno.ffmpeg.jni.avutil.AVFrame;
import de.lanteno.jni.BytePointer;
import de.lanteno.jni.IntPointer;
import de.lanteno.jni.NativeAlias;
import de.lanteno.jni.NativeExport;
import de.lanteno.jni.NativeFunction;
import de.lanteno.jni.PPointer;
import de.lanteno.jni.PlatformTarget;
import de.lanteno.jni.PlatformTargets;
import de.lanteno.jni.Pointer;

/**
 * Package-private natives are reached only through the struct classes, which add null handling and
 * error checks. Public ones are called directly.
 */
@PlatformTargets(value = {
		@PlatformTarget(name = "libavcodec/avcodec.h"),
		@PlatformTarget(name = "libavcodec/codec.h") })
public class AVCodecLib extends FFmpegLibrary {

	/// avcodec

	public static native BytePointer avcodec_license();

	public static native BytePointer avcodec_configuration();

	// opaque holds the iteration state and must start pointing at NULL. Each call advances it, and
	// a null result ends the iteration.
	public static native Pointer<AVCodec> av_codec_iterate(
			PPointer<Void> opaque);
	
	// Indices count up from 0. A null result means there are no more configurations.
	public static native Pointer<AVCodecHWConfig> avcodec_get_hw_config(
			Pointer<AVCodec> codec, int index);

	static native Pointer<AVCodec> avcodec_find_decoder_by_name(
			String name);

	static native Pointer<AVCodec> avcodec_find_decoder(
			AVCodecID id);

	static native Pointer<AVCodec> avcodec_find_encoder_by_name(
			String name);

	static native Pointer<AVCodec> avcodec_find_encoder(
			AVCodecID id);

	// On return, the dictionary holds the options the codec did not consume.
	static native int avcodec_open2(
			Pointer<AVCodecContext> context, Pointer<AVCodec> codec,
			PPointer<AVDictionary> options);

	static native Pointer<AVCodecContext> avcodec_alloc_context3(
			Pointer<AVCodec> codec);

	public static native Pointer<AVCodecParameters> avcodec_parameters_alloc();

	static native void avcodec_parameters_free(
			PPointer<AVCodecParameters> params);

	static native int avcodec_parameters_copy(
			Pointer<AVCodecParameters> dst, Pointer<AVCodecParameters> src);

	static native int avcodec_parameters_from_context(
			Pointer<AVCodecParameters> par, Pointer<AVCodecContext> codec);

	static native int avcodec_parameters_to_context(
			Pointer<AVCodecContext> codec, Pointer<AVCodecParameters> par);

	static native Pointer<AVPacket> av_packet_alloc();

	static native void av_packet_free(
			PPointer<AVPacket> pkt);

	static native void av_init_packet(
			Pointer<AVPacket> pkt);

	// These calls return status codes without throwing. AVERROR(EAGAIN) means the other side of
	// the send/receive pair must run first, and AVERROR_EOF marks a finished drain.
	public static native int avcodec_send_packet(
			Pointer<AVCodecContext> avctx, Pointer<AVPacket> avpkt);

	public static native int avcodec_receive_frame(
			Pointer<AVCodecContext> avctx, Pointer<AVFrame> frame);

	public static native int avcodec_send_frame(
			Pointer<AVCodecContext> avctx,
			Pointer<AVFrame> frame);

	public static native int avcodec_receive_packet(
			Pointer<AVCodecContext> avctx,
			Pointer<AVPacket> avpkt);

	static native void avcodec_flush_buffers(
			Pointer<AVCodecContext> context);

	static native void avcodec_free_context(
			PPointer<AVCodecContext> context);

	static native void av_packet_ref(
			Pointer<AVPacket> dst, Pointer<AVPacket> src);

	static native void av_packet_unref(
			Pointer<AVPacket> pkt);

	// The data must come from av_malloc, and on success the packet takes ownership of it.
	static native int av_packet_add_side_data(
			Pointer<AVPacket> pkt, AVPacketSideDataType type,
			@NativeAlias(name = "uint8_t*") BytePointer data,
			@NativeAlias(name = "size_t") long size);

	// Grows the array held in psd, increments nb_sd, and returns the new entry, or null on
	// failure.
	public static native Pointer<AVPacketSideData> av_packet_side_data_new(
			PPointer<AVPacketSideData> psd, IntPointer nb_sd,
			AVPacketSideDataType type, @NativeAlias(name = "size_t") long size,
			int flags);

	// Not an FFmpeg function. It is provided by the binding to store a Java callback on the
	// context.
	@NativeExport
	static native void av_codec_context_set_get_buffer2_cb(
			Pointer<AVCodecContext> context, AVCodecContext.GetBuffer2Callback callback);

	@NativeExport
	static native void av_codec_context_set_get_format_cb(
			Pointer<AVCodecContext> context, AVCodecContext.GetFormatCallback callback);
	
	public static native int avcodec_default_get_buffer2(
			Pointer<AVCodecContext> context,
			Pointer<AVFrame> frame,
			int flags);

	// Both pointers are read and then overwritten in place with the aligned values.
	public static native void avcodec_align_dimensions(
			Pointer<AVCodecContext> context, 
			IntPointer pixelWidth,
			IntPointer pixelHeight);

	@NativeFunction
	private static native int AV_CODEC_CAP_DR1();
	
	@NativeFunction
	private static native int AV_CODEC_CAP_DELAY();
	
	@NativeFunction
	private static native int AV_CODEC_CAP_FRAME_THREADS();
	
	@NativeFunction
	private static native int AV_CODEC_CAP_SLICE_THREADS();
	
	@NativeFunction
	private static native int AV_CODEC_CAP_OTHER_THREADS();

	// Buffers passed to the decoder, such as extradata, need this many extra zeroed bytes. For a
	// 40-byte extradata, allocate 40 + AV_INPUT_BUFFER_PADDING_SIZE bytes.
	@NativeFunction
	private static native int AV_INPUT_BUFFER_PADDING_SIZE();
	
	@NativeFunction
	private static native int AV_CODEC_HW_CONFIG_METHOD_HW_DEVICE_CTX();
	
	@NativeFunction
	private static native int AV_CODEC_HW_CONFIG_METHOD_HW_FRAMES_CTX();

	@NativeFunction
	private static native int AV_CODEC_HW_CONFIG_METHOD_INTERNAL();
	@NativeFunction
	private static native int AV_CODEC_HW_CONFIG_METHOD_AD_HOC();
	
	public static final int AV_CODEC_CAP_DR1 = AV_CODEC_CAP_DR1();
	public static final int AV_CODEC_CAP_DELAY = AV_CODEC_CAP_DELAY();
	public static final int AV_CODEC_CAP_FRAME_THREADS = AV_CODEC_CAP_FRAME_THREADS();
	public static final int AV_CODEC_CAP_SLICE_THREADS = AV_CODEC_CAP_SLICE_THREADS();
	public static final int AV_CODEC_CAP_OTHER_THREADS = AV_CODEC_CAP_OTHER_THREADS();

	public static final int AV_INPUT_BUFFER_PADDING_SIZE = AV_INPUT_BUFFER_PADDING_SIZE();
	
	/**
	 * The codec supports this format via the hw_device_ctx interface.
	 *
	 * When selecting this format, AVCodecContext.hw_device_ctx should
	 * have been set to a device of the specified type before calling
	 * avcodec_open2().
	 */
	public static final int AV_CODEC_HW_CONFIG_METHOD_HW_DEVICE_CTX = AV_CODEC_HW_CONFIG_METHOD_HW_DEVICE_CTX();
	/**
	 * The codec supports this format via the hw_frames_ctx interface.
	 *
	 * When selecting this format for a decoder,
	 * AVCodecContext.hw_frames_ctx should be set to a suitable frames
	 * context inside the get_format() callback.  The frames context
	 * must have been created on a device of the specified type.
	 *
	 * When selecting this format for an encoder,
	 * AVCodecContext.hw_frames_ctx should be set to the context which
	 * will be used for the input frames before calling avcodec_open2().
	 */
	public static final int AV_CODEC_HW_CONFIG_METHOD_HW_FRAMES_CTX = AV_CODEC_HW_CONFIG_METHOD_HW_FRAMES_CTX();
	/**
	 * The codec supports this format by some internal method.
	 *
	 * This format can be selected without any additional configuration -
	 * no device or frames context is required.
	 */
	public static final int AV_CODEC_HW_CONFIG_METHOD_INTERNAL = AV_CODEC_HW_CONFIG_METHOD_INTERNAL();
	/**
	 * The codec supports this format by some ad-hoc method.
	 *
	 * Additional settings and/or function calls are required.  See the
	 * codec-specific documentation for details.  (Methods requiring
	 * this sort of configuration are deprecated and others should be
	 * used in preference.)
	 */
	public static final int AV_CODEC_HW_CONFIG_METHOD_AD_HOC = AV_CODEC_HW_CONFIG_METHOD_AD_HOC();
}
