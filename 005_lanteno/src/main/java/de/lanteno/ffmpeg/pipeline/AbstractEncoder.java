/*
 * Wraps an FFmpeg encoder as a configurable pipeline processor, using the decoder's send/receive
 * loop with frames in and packets out. setup reads the EncodingConfig property and resolves the
 * encoder from its Encoder, which must also be a NativeLibrary exposing a CodecId. It then opens a
 * context built by the subclass, passing the configured options as an AVDictionary, and announces
 * the subclass's output stream. process converts each input buffer to an AVFrame through toFrame,
 * sends it, and returns at most one packet, which toBuffer converts with the input buffer at hand.
 * An end-of-stream buffer sends a null frame, after which calls only drain the remaining packets.
 */
package de.lanteno.ffmpeg.pipeline;

import com.google.common.base.Preconditions;

import de.lanteno.ffmpeg.CodecId;
import de.lanteno.ffmpeg.FFmpegException;
import de.lanteno.ffmpeg.NativeLibrary;
import de.lanteno.ffmpeg.jni.avcodec.AVCodec;
import de.lanteno.ffmpeg.jni.avcodec.AVCodecContext;
import de.lanteno.ffmpeg.jni.avcodec.AVCodecLib;
import de.lanteno.ffmpeg.jni.avcodec.AVPacket;
import de.lanteno.ffmpeg.jni.avutil.AVDictionary;
import de.lanteno.ffmpeg.jni.avutil.AVFrame;
import de.lanteno.ffmpeg.jni.avutil.AVUtilLib;
import de.lanteno.jni.PPointer;
import de.lanteno.jni.STDLib;
import de.lanteno.media.av.Buffer;
import de.lanteno.media.av.Encoder;
import de.lanteno.media.av.pipeline.EncodingConfig;
import de.lanteno.media.av.pipeline.buffer.Buffers;
import de.lanteno.media.av.processing.ConfigurableProcessor;
import de.lanteno.media.av.processing.OutputMode;
import de.lanteno.media.av.processing.OutputPlacement;
import de.lanteno.media.av.processing.ProcessorOutput;
import de.lanteno.media.av.stream.StreamFormat;

import java.util.Map;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

abstract class AbstractEncoder<S extends StreamFormat> extends ConfigurableProcessor {
  protected final Logger logger = LoggerFactory.getLogger(getClass().getName());

  private S output;
  private S input;
  private AVCodecContext codecContext;

  /**
   * Set once the null flush frame has been sent; afterwards process only drains packets.
   */
  private boolean eosSent;
  /**
   * Starts true and becomes true again when the encoder answers a receive with the again error.
   * While it is true, a null buffer returns null without touching the encoder.
   */
  private boolean needsInput = true;

  S getOutput() {
    return output;
  }

  S getInput() {
    return input;
  }

  @Nonnull
  abstract AVCodecContext createContext(@Nonnull AVCodec codec);

  @Nonnull
  abstract S createStream(@Nonnull AVCodecContext codecCtx);

  abstract AVFrame toFrame(@Nonnull AVCodecContext codecCtx, Buffer buffer);

  @Nonnull
  abstract Buffer toBuffer(@Nonnull AVCodecContext codecCtx, @Nonnull AVPacket packet,
                           Buffer frame);

  abstract void configure(AVCodecContext codecCtx);

  @Override
  public ProcessorOutput setup(StreamFormat input) {
    Preconditions.checkState(output == null, "Must only be called once");
    this.input = (S)input;

    final EncodingConfig config = getConfigProp().get();
    AVCodec encoder = findEncoder(config);
    codecContext = createContext(encoder);
    // A one-element native pointer slot holds the dictionary, because opening the codec may
    // replace the dictionary it points to.
    final PPointer<AVDictionary> options = PPointer.allocate(1L, AVDictionary.class);
    AVDictionary.setFromMap(options, config.getOptionsProp().get());

    try {
      if (logger.isDebugEnabled()) {
        logger.debug("opening AVCodec with options {}", AVDictionary.avDictToMap(options));
      }
      // FFmpeg removes the options the codec accepts from the dictionary, so only unrecognised
      // entries are left afterwards.
      codecContext.open(encoder, options);
      if (logger.isDebugEnabled()) {
        // entries left in the dictionary were not consumed by the codec
        Map<String, String> unusedOptions = AVDictionary.avDictToMap(options);
        if (!unusedOptions.isEmpty()) {
          logger.debug("options not used by codec: {}", unusedOptions);
        }
        configure(codecContext);
      }
    } finally {
      // Runs even when open throws: the dictionary is freed first, then the native slot that held
      // it.
      AVDictionary.safeFree(options);
      STDLib.free(options);
    }

    output = createStream(codecContext);
    return ProcessorOutput.of(output, OutputMode.APPLY, OutputPlacement.INSERT);
  }

  @Override
  public Buffer process(Buffer buffer) {
    if ((buffer == null) && (needsInput)) {
      return null;
    }
    needsInput = false;

    if (eosSent) {
      final Buffer out = receivePacket(buffer);
      if (logger.isDebugEnabled() && (out != null)) {
        logger.debug("Returning delayed buffer for {}, pts: {}", output.getId(), out.getPts());
      }
      return out;
    }

    final boolean eos = Buffers.isEndOfStream(buffer);
    if (eos) {
      if (logger.isDebugEnabled()) {
        logger.debug("EOS for {}, sending frame to encoder", output.getId());
      }
      eosSent = true;
      buffer = null;
      // A null frame switches the encoder into draining mode so it emits its buffered packets.
      sendFrame(null);
    }

    if (buffer != null) {
      sendFrame(buffer);
    }
    // After end of stream, buffer is null here, so toBuffer receives a null input buffer.
    return receivePacket(buffer);
  }

  private void sendFrame(Buffer buffer) {
    AVFrame frame = null;
    if (buffer != null) {
      frame = toFrame(codecContext, buffer);
      Preconditions.checkNotNull(frame);
    }
    final int sendResult = AVCodecLib.avcodec_send_frame(
        codecContext.ptr, (frame == null) ? null : frame.ptr);
    if (frame != null) {
      // The converted frame is freed before the send result is checked, so it is released on
      // failure too.
      frame.free();
    }
    FFmpegException.check(sendResult);
  }

  private Buffer receivePacket(Buffer buffer) {
    final AVFrame frame = toFrame(codecContext, buffer);
    final AVPacket packet = AVPacket.allocAndInit();
    final int receiveResult = AVCodecLib.avcodec_receive_packet(codecContext.ptr, packet.ptr);

    if (frame != null) {
      frame.free();
    }
    if (receiveResult < 0) {
      packet.free();
      // The again error means the encoder needs more frames and yields null. End of file after
      // draining also yields null. Other negative codes throw through FFmpegException.check.
      needsInput = (receiveResult == AVUtilLib.errorAgain);
      if (needsInput || (eosSent && (receiveResult == AVUtilLib.errorEof))) {
        return null;
      }
      FFmpegException.check(receiveResult);
    }
    try {
      // On failure the packet is freed and the cause is wrapped in RuntimeException. On success
      // the packet is not freed here and goes to the returned Buffer's conversion.
      return toBuffer(codecContext, packet, buffer);
    } catch (Exception e) {
      packet.free();
      throw new RuntimeException(e);
    }
  }

  @Override
  public void reset() {
    eosSent = false;
    if (codecContext != null) {
      // Flushing drops packets buffered in the codec so encoding can restart.
      codecContext.flush_buffers();
    }
  }

  @Override
  public void dispose() {
    if (codecContext != null) {
      codecContext.free();
    }
  }

  private AVCodec findEncoder(final EncodingConfig cfg) {
    // Guava's checkNotNull throws NullPointerException with the formatted message, so a missing
    // config, encoder, codec id or FFmpeg encoder all fail setup this way.
    Preconditions.checkNotNull(cfg, "config not provided for stream: %s", input);
    final Encoder codec = cfg.getEncoderProp().get();
    Preconditions.checkNotNull(codec, "Encoder not provided for stream: %s", input);
    // The configured Encoder is cast to NativeLibrary, so an encoder of another type fails with
    // ClassCastException.
    final CodecId codecId = ((NativeLibrary)codec).getCodecId();
    Preconditions.checkNotNull(codecId, "Unsupported codec %s", codec.getName());

    final String ffmpegName = codecId.getFfmpegName();
    logger.debug("Codec {} (FFmpeg: {})", codec.getSpec().getCodecName(), ffmpegName);
    final AVCodec encoder = AVCodec.find_encoder_by_name(ffmpegName);
    Preconditions.checkNotNull(encoder, "Codec %s does not have encoding capability", ffmpegName);
    return encoder;
  }
}
