/*
 * Wraps an FFmpeg decoder as a pipeline processor. setup maps the input stream's codec to an
 * FFmpeg decoder name, opens a codec context that the subclass builds, and announces the
 * subclass's output format. process feeds each buffer to the decoder as a packet and pulls back at
 * most one decoded frame, which the subclass's convertFrame turns into a Buffer. The flags eosSent
 * and needsInput carry the send/receive state between calls, so after end of stream only draining
 * receives happen. reset clears both flags and flushes the codec, and dispose frees the context.
 */
package de.lanteno.ffmpeg.pipeline;

import com.google.common.base.Preconditions;

import de.lanteno.ffmpeg.CodecId;
import de.lanteno.ffmpeg.FFmpegException;
import de.lanteno.ffmpeg.jni.avcodec.AVCodec;
import de.lanteno.ffmpeg.jni.avcodec.AVCodecContext;
import de.lanteno.ffmpeg.jni.avcodec.AVCodecLib;
import de.lanteno.ffmpeg.jni.avcodec.AVPacket;
import de.lanteno.ffmpeg.jni.avutil.AVFrame;
import de.lanteno.ffmpeg.jni.avutil.AVUtilLib;
import de.lanteno.media.av.Buffer;
import de.lanteno.media.av.Codec;
import de.lanteno.media.av.PixelFormat;
import de.lanteno.media.av.pipeline.buffer.Buffers;
import de.lanteno.media.av.processing.OutputMode;
import de.lanteno.media.av.processing.OutputPlacement;
import de.lanteno.media.av.processing.Processor;
import de.lanteno.media.av.processing.ProcessorOutput;
import de.lanteno.media.av.stream.StreamFormat;
import de.lanteno.media.av.stream.VideoStreamFormat;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

abstract class AbstractDecoder<S extends StreamFormat> extends Processor {
  protected final Logger logger = LoggerFactory.getLogger(getClass().getName());

  private S input;
  private S output;
  private AVCodecContext codecContext;

  // TRUE when a flush packet has been sent to the decoder.
  private boolean eosSent;

  /**
   * True until the first call that gets past the null-input check, and set again whenever the
   * decoder answers a receive with the again error, meaning it needs another packet before it can
   * produce output.
   */
  private boolean needsInput = true;

  @Override
  public ProcessorOutput setup(StreamFormat input) {
    // A non-null output marks a completed setup, so a second call fails with
    // IllegalStateException.
    Preconditions.checkState(output == null, "Must only be called once");
    this.input = (S)input;

    Codec inputCodecId = input.getCodec();
    // V210 pixel data is decoded with its own codec
    if (inputCodecId == Codec.UNCOMPRESSED) {
      // An UNCOMPRESSED input is cast to VideoStreamFormat here, so it must be a video format.
      if (((VideoStreamFormat)input).getPixelFormat() == PixelFormat.V210) {
        inputCodecId = Codec.V210;
      }
    }

    final CodecId cocoaCodecId = CodecId.fromCodec(inputCodecId);
    if (cocoaCodecId == null) {
      throw new IllegalArgumentException("Unsupported codec " + inputCodecId);
    }
    logger.debug("Codec {} (FFmpeg: {})", inputCodecId, cocoaCodecId.getFfmpegName());

    final AVCodec decoder = AVCodec.find_decoder_by_name(cocoaCodecId.getFfmpegName());
    if (decoder == null) {
      throw new IllegalArgumentException(
          "Codec " + cocoaCodecId.getFfmpegName() + " does not have decoding capability");
    }
    codecContext = createContext(decoder);
    // The context is opened with no options dictionary.
    codecContext.open(decoder, null);

    output = createStream(codecContext);
    return ProcessorOutput.of(output, OutputMode.APPLY, OutputPlacement.INSERT);
  }

  abstract AVCodecContext createContext(AVCodec codec);

  abstract S createStream(AVCodecContext codecCtx);

  abstract Buffer convertFrame(AVFrame frame);

  AVCodecContext getCodecContext() {
    return codecContext;
  }

  S getInput() {
    return input;
  }

  S getOutput() {
    return output;
  }

  @Override
  public synchronized Buffer process(Buffer buffer) {
    // A null buffer asks for any pending output; it is answered with null while the decoder is
    // waiting for input.
    if (buffer == null && needsInput) {
      return null;
    }
    needsInput = false;

    // Once the flush packet is sent, no input is accepted; each call only drains one more frame
    // until the decoder reports end of file.
    if (eosSent) {
      final Buffer out = receiveFrame();
      if (logger.isDebugEnabled() && (out != null)) {
        logger.debug("Returning delayed buffer for {}, pts: {}", output.getId(), out.getPts());
      }
      return out;
    }

    final boolean eos = Buffers.isEndOfStream(buffer);
    if (eos) {
      if (logger.isDebugEnabled()) {
        logger.debug("EOS for {}, sending flush packet to decoder", output.getId());
      }
      eosSent = true;
      buffer = null;
      // A null packet puts the decoder into draining mode so it releases its delayed frames.
      FFmpegException.check(AVCodecLib.avcodec_send_packet(codecContext.ptr, null));
    }

    if (buffer != null) {
      AVPacket packet = AVPacket.allocFromMediaBuffer(buffer, input);
      sendPacket(packet);
    }
    return receiveFrame();
  }

  private void sendPacket(AVPacket packet) {
    Preconditions.checkNotNull(packet);
    final int sendResult = AVCodecLib.avcodec_send_packet(codecContext.ptr, packet.ptr);
    // The packet is freed before the result is checked, so it is released even when sending fails.
    packet.free();
    FFmpegException.check(sendResult);
  }

  private Buffer receiveFrame() {
    final AVFrame frame = AVFrame.alloc();
    int receiveResult = AVCodecLib.avcodec_receive_frame(codecContext.ptr, frame.ptr);
    if (receiveResult < 0) {
      frame.free();
      // The again error yields null and sets needsInput. End of file after the flush packet yields
      // null. Any other negative result throws FFmpegException.
      needsInput = (receiveResult == AVUtilLib.errorAgain);
      if (!needsInput && !(eosSent && (receiveResult == AVUtilLib.errorEof))) {
        throw new FFmpegException(receiveResult);
      }
      return null;
    }
    return convertFrame(frame);
  }

  @Override
  public synchronized void reset() {
    eosSent = false;
    needsInput = true;
    if (codecContext != null) {
      // Flushing drops frames buffered inside the codec, so decoding can resume from a fresh
      // packet.
      codecContext.flush_buffers();
    }
  }

  @Override
  public synchronized void dispose() {
    if (codecContext != null) {
      codecContext.free();
      codecContext = null;
    }
  }
}
