/*
 * Declares the native entry points of the codec library together with capability and padding
 * constants; the package-private natives are reached through the AVCodec, AVCodecContext and
 * AVPacket wrappers. The static initializer loads the native library when the class initializes,
 * which Java guarantees happens before any of its static methods run or fields are read. The
 * constants below can therefore call natives. They come from native macros through private
 * getters.
 */
package de.lanteno.ffmpeg.jni.avcodec;

import de.lanteno.ffmpeg.jni.avutil.AVDictionary;
import de.lanteno.ffmpeg.jni.avutil.AVFrame;
import de.lanteno.ffmpeg.jni.avutil.AVRational;
import de.lanteno.jni.Block;
import de.lanteno.jni.IntPointer;
import de.lanteno.jni.PPointer;
import de.lanteno.jni.Pointer;
import de.lanteno.jni.Tagged;
import de.lanteno.jni.Imports;
import de.lanteno.jni.NativeLoader;
import de.lanteno.jni.NativeLibrary2;

@NativeLibrary2(library = "libffmpeg")
@Imports("libavcodec/avcodec.h")
public class AVCodecLib extends NativeLoader {

	static {
		load(AVCodecLib.class);
	}

	static native Pointer<AVCodec> avcodec_find_decoder_by_name(String cname);

	static native Pointer<AVCodec> avcodec_find_decoder(AVCodecID id);

	static native Pointer<AVCodec> avcodec_find_encoder_by_name(String cname);

	static native Pointer<AVCodec> avcodec_find_encoder(AVCodecID id);

	static native int avcodec_open2(Pointer<AVCodecContext> ctx, Pointer<AVCodec> codec, PPointer<AVDictionary> options);

	static native Pointer<AVCodecContext> avcodec_alloc_context3(Pointer<AVCodec> codec);

	static native void av_init_packet(Pointer<AVPacket> pkt);

	static native int avcodec_decode_video2(Pointer<AVCodecContext> ctx, Pointer<AVFrame> pic, IntPointer ppi, Pointer<AVPacket> pkt);

	static native int avcodec_encode_video2(Pointer<AVCodecContext> avctx, Pointer<AVPacket> avpkt, Pointer<AVFrame> frame, IntPointer ppi);

	static native int avcodec_decode_audio4(Pointer<AVCodecContext> avctx, Pointer<AVFrame> frame, IntPointer got_frame_ptr, Pointer<AVPacket> avpkt);

	static native void avcodec_flush_buffers(Pointer<AVCodecContext> ctx);

	static native int avcodec_close(Pointer<AVCodecContext> ctx);

	static native int av_copy_packet(Pointer<AVPacket> dst, Pointer<AVPacket> src);

	static native void av_free_packet(Pointer<AVPacket> pkt);

	static native int avcodec_encode_audio2(Pointer<AVCodecContext> avctx, Pointer<AVPacket> avpkt, Pointer<AVFrame> frame, IntPointer got_packet_ptr);

	static native void av_codec_context_set_get_buffer2_b(Pointer<AVCodecContext> context, Block<AVCodecContext.GetBuffer2Callback> callback);

	/**
	 * Capability bits to test against AVCodec.capabilities(), plus the padding size input buffers
	 * need past their payload.
	 */
	public static final int
		CODEC_CAP_DELAY = CODEC_CAP_DELAY(),
		CODEC_CAP_FRAME_THREADS = CODEC_CAP_FRAME_THREADS(),
		CODEC_CAP_SLICE_THREADS = CODEC_CAP_SLICE_THREADS(),
		CODEC_CAP_AUTO_THREADS = CODEC_CAP_AUTO_THREADS(),
		FF_INPUT_BUFFER_PADDING_SIZE = FF_INPUT_BUFFER_PADDING_SIZE();

	/**
	 * A get_buffer2 callback can delegate to this default allocation.
	 */
	public static native int avcodec_default_get_buffer2(Pointer<AVCodecContext> context, Pointer<AVFrame> frame, int flags);

	/**
	 * Width and height are in/out: the native call overwrites them with the aligned dimensions.
	 */
	public static native void avcodec_align_dimensions(Pointer<AVCodecContext> context, IntPointer width, IntPointer height);

	private static native void av_codec_set_pkt_timebase(Pointer<AVCodecContext> avctx, AVRational val);
	private static native AVRational av_codec_get_pkt_timebase(Pointer<AVCodecContext> avctx);

	@Tagged
	private static native int CODEC_CAP_DELAY();

	@Tagged
	private static native int CODEC_CAP_FRAME_THREADS();

	@Tagged
	private static native int CODEC_CAP_SLICE_THREADS();

	@Tagged
	private static native int CODEC_CAP_AUTO_THREADS();

	@Tagged
	private static native int FF_INPUT_BUFFER_PADDING_SIZE();
}
