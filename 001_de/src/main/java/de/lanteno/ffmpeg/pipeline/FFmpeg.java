package de.lanteno.ffmpeg.pipeline;

import de.lanteno.ffmpeg.jni.FFmpegLibrary;
import de.lanteno.media.av.Codec2;
import de.lanteno.media.av.PixelFormat;
import de.lanteno.media.av.VideoCodec;
import de.lanteno.media.av.filter.Filter;
import de.lanteno.media.av.filter.FrameFilter;
import de.lanteno.media.av.pipeline.FilterFactory;
import de.lanteno.media.av.streams.VideoStream;

import java.util.function.Consumer;

import javax.annotation.Nonnull;

public class FFmpeg {

  /**
   * Loads the FFmpeg libraries; run it before any format lookup. The libraries register their
   * muxers and demuxers themselves.
   */
  public static void initialize() {
    FFmpegLibrary.getLibraryPrefix();
  }

  /**
   * Only raw video streams in V210 or ARGB64BE get a decoder. Every other stream, including one
   * with no pixel format, gets the no-op filter. The callback receives each new decoder before
   * it is returned.
   */
  public static FilterFactory<VideoStream> createPipelineWithConsumer(
      final @Nonnull Consumer<HwDecoder> decoderCallback) {
    return stream -> {
      VideoCodec videoCodec = stream.getCodec();
      if (!Codec2.RAW_VIDEO.equals(videoCodec)) {
        return (Filter) FrameFilter.NO_OP;
      }
      PixelFormat pixelFormat = stream.getPixelFormat();
      if (pixelFormat == null) {
        return (Filter) FrameFilter.NO_OP;
      }
      switch (pixelFormat) {
        case V210, ARGB64BE -> {
          HwDecoder decoder = new HwDecoder();
          decoderCallback.accept(decoder);
          return decoder;
        }
        default -> {
          return (Filter) FrameFilter.NO_OP;
        }
      }
    };
  }

}
