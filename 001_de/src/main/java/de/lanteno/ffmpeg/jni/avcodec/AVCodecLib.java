/*
 * Declares Java bindings to libavcodec functions, each a static native method on this
 * FFmpegLibrary subclass. Methods marked @Constant read C macro values, and the public static
 * finals copy them once when the class initializes, so the natives must link by then or
 * initialization fails. The package-private natives are called by the struct wrappers in this
 * package, such as AVCodecParameters and AVPacket, which turn negative return codes into
 * FFmpegException. Free functions take a PPointer because libavcodec frees the object through a
 * pointer to the pointer and then sets that pointer to NULL.
 */
package de.lanteno.ffmpeg.jni.avcodec;

import de.lanteno.ffmpeg.jni.FFmpegLibrary;
import de.lanteno.ffmpeg.jni.avutil.AVDictionary;
import de.lanteno.ffmpeg.jni.avutil.AVFrame;
import de.lanteno.ffmpeg.jni.avutil.AVRational;
import de.lanteno.jni.BytePointer;
import de.lanteno.jni.CType;
import de.lanteno.jni.Constant;
import de.lanteno.jni.NativeExport;
import de.lanteno.jni.Include;
import de.lanteno.jni.IntPointer;
import de.lanteno.jni.PPointer;
import de.lanteno.jni.Pointer;

@Include(value = "libavcodec/avcodec.h")
public class AVCodecLib extends FFmpegLibrary
{
  public static native BytePointer avcodec_license();

  public static native BytePointer avcodec_configuration();

  /**
   * opaque holds the iteration state and starts pointing at NULL; a null result ends the iteration.
   */
  public static native Pointer<AVCodec> av_codec_iterate(PPointer<Void> opaque);

  /**
   * Private accessors for C macros; callers use the cached public fields below instead.
   */
  @Constant
  private static native int AV_CODEC_CAP_DELAY();

  @Constant
  private static native int AV_CODEC_CAP_FRAME_THREADS();

  @Constant
  private static native int AV_CODEC_CAP_SLICE_THREADS();

  @Constant
  private static native int AV_CODEC_CAP_AUTO_THREADS();

  @Constant
  private static native int AV_INPUT_BUFFER_PADDING_SIZE();

  @Constant
  private static native int AV_CODEC_HW_CONFIG_METHOD_HW_DEVICE_CTX();

  @Constant
  private static native int AV_CODEC_HW_CONFIG_METHOD_HW_FRAMES_CTX();

  @Constant
  private static native int AV_CODEC_HW_CONFIG_METHOD_INTERNAL();

  @Constant
  private static native int AV_CODEC_HW_CONFIG_METHOD_AD_HOC();

  /**
   * Capability bits, tested with a bitwise AND against a codec's capabilities value.
   */
  public static final int CODEC_CAP_DELAY = AV_CODEC_CAP_DELAY();
  public static final int CODEC_CAP_FRAME_THREADS = AV_CODEC_CAP_FRAME_THREADS();
  public static final int CODEC_CAP_SLICE_THREADS = AV_CODEC_CAP_SLICE_THREADS();
  public static final int CODEC_CAP_AUTO_THREADS = AV_CODEC_CAP_AUTO_THREADS();

  /**
   * Number of extra bytes libavcodec expects after the end of every input buffer, zero-filled, so
   * its readers may safely read past the payload.
   */
  public static final int INPUT_BUFFER_PADDING_SIZE = AV_INPUT_BUFFER_PADDING_SIZE();

  /**
   * Bits tested against the method mask of an AVCodecHWConfig returned by avcodec_get_hw_config.
   */
  public static final int HW_CONFIG_METHOD_HW_DEVICE_CTX = AV_CODEC_HW_CONFIG_METHOD_HW_DEVICE_CTX();
  public static final int HW_CONFIG_METHOD_HW_FRAMES_CTX = AV_CODEC_HW_CONFIG_METHOD_HW_FRAMES_CTX();
  public static final int HW_CONFIG_METHOD_INTERNAL = AV_CODEC_HW_CONFIG_METHOD_INTERNAL();
  public static final int HW_CONFIG_METHOD_AD_HOC = AV_CODEC_HW_CONFIG_METHOD_AD_HOC();

  /**
   * A NULL result means no registered decoder matches the id or name.
   */
  static native Pointer<AVCodec> avcodec_find_decoder(AVCodecID codecId);

  static native Pointer<AVCodec> avcodec_find_decoder_by_name(String name);

  static native Pointer<AVCodec> avcodec_find_encoder(AVCodecID codecId);

  static native Pointer<AVCodec> avcodec_find_encoder_by_name(String name);

  /**
   * Returns a negative AVERROR on failure; on return, options is replaced by a dictionary holding
   * only the entries the codec did not use.
   */
  static native int avcodec_open2(Pointer<AVCodecContext> avctx,
                                  Pointer<AVCodec> codec,
                                  PPointer<AVDictionary> options);

  static native Pointer<AVCodecContext> avcodec_alloc_context3(Pointer<AVCodec> codec);

  public static native Pointer<AVCodecParameters> avcodec_parameters_alloc();

  /**
   * Frees the struct and stores NULL into the slot; AVCodecParameters.safeFree builds the
   * temporary slot.
   */
  static native void avcodec_parameters_free(PPointer<AVCodecParameters> par);

  static native int avcodec_parameters_copy(Pointer<AVCodecParameters> dst, Pointer<AVCodecParameters> src);

  static native int avcodec_parameters_from_context(Pointer<AVCodecParameters> par, Pointer<AVCodecContext> codec);

  static native int avcodec_parameters_to_context(Pointer<AVCodecContext> codec, Pointer<AVCodecParameters> par);

  static native Pointer<AVPacket> av_packet_alloc();
  static native void av_packet_free(PPointer<AVPacket> pkt);

  /**
   * Resets the optional packet fields to defaults; AVPacket.allocAndInit calls it right after
   * av_packet_alloc.
   */
  static native void av_init_packet(Pointer<AVPacket> pkt);

  /**
   * got_picture_ptr is set nonzero only when a frame was written to picture; the return value is
   * bytes consumed or a negative error.
   */
  static native int avcodec_decode_video2(Pointer<AVCodecContext> avctx, Pointer<AVFrame> picture,
                                          IntPointer got_picture_ptr, Pointer<AVPacket> avpkt);

  /**
   * Pairs with avcodec_receive_frame: send one packet, then receive until it returns
   * AVERROR(EAGAIN), meaning more input is needed.
   */
  public static native int avcodec_send_packet(Pointer<AVCodecContext> avctx, Pointer<AVPacket> avpkt);

  public static native int avcodec_receive_frame(Pointer<AVCodecContext> avctx, Pointer<AVFrame> frame);

  static native int avcodec_encode_video2(Pointer<AVCodecContext> avctx,
                                          Pointer<AVPacket> avpkt,
                                          Pointer<AVFrame> frame,
                                          IntPointer got_packet_ptr);

  static native int avcodec_decode_audio4(Pointer<AVCodecContext> avctx,
                                          Pointer<AVFrame> frame,
                                          IntPointer got_frame_ptr,
                                          Pointer<AVPacket> avpkt);

  /**
   * Drops buffered internal codec state, as needed after a seek before decoding resumes.
   */
  static native void avcodec_flush_buffers(Pointer<AVCodecContext> avctx);

  /**
   * Call with index 0, 1, 2 and so on until the result is NULL to list every hardware
   * configuration.
   */
  public static native Pointer<AVCodecHWConfig> avcodec_get_hw_config(Pointer<AVCodec> codec, int index);

  private static native void av_codec_set_pkt_timebase(Pointer<AVCodecContext> avctx, AVRational val);

  private static native AVRational av_codec_get_pkt_timebase(Pointer<AVCodecContext> avctx);

  static native void avcodec_free_context(PPointer<AVCodecContext> avctx);

  static native int av_copy_packet(Pointer<AVPacket> dst, Pointer<AVPacket> src);

  /**
   * Arguments are (destination, source); the destination gains its own reference to the source's
   * data.
   */
  static native void av_packet_ref(Pointer<AVPacket> dst, Pointer<AVPacket> src);
  static native void av_packet_unref(Pointer<AVPacket> pkt);
  /**
   * On success the packet takes ownership of data, which libavcodec later frees with the packet.
   */
  static native int av_packet_add_side_data(Pointer<AVPacket> pkt, AVPacketSideDataType type,
                                            @CType(value = "uint8_t*") BytePointer data, @CType(value = "size_t") long size);

  static native int avcodec_encode_audio2(Pointer<AVCodecContext> avctx,
                                          Pointer<AVPacket> avpkt,
                                          Pointer<AVFrame> frame,
                                          IntPointer got_packet_ptr);

  @NativeExport
  static native void av_codec_context_set_get_buffer2_cb(Pointer<AVCodecContext> avctx, AVCodecContext.GetBuffer2Callback callback);

  @NativeExport
  static native void av_codec_context_set_get_format_cb(Pointer<AVCodecContext> avctx, AVCodecContext.GetFormatCallback callback);

  /**
   * The built-in frame allocator, which a custom get_buffer2 callback can delegate to.
   */
  public static native int avcodec_default_get_buffer2(Pointer<AVCodecContext> s, Pointer<AVFrame> frame, int flags);

  /**
   * Rounds width and height up in place to the alignment the codec needs.
   */
  public static native void avcodec_align_dimensions(Pointer<AVCodecContext> avctx, IntPointer width, IntPointer height);
}
