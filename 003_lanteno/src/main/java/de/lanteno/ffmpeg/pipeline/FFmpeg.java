/*
 * Builds track-based filter factories that put an FFmpeg video decoder only on uncompressed tracks
 * whose pixel format is V210 or ARGB64BE. Every other track, including one with no pixel format,
 * gets FrameFilter.NO_OP. initialize only calls FFmpegLibrary.getLibraryPrefix and discards the
 * result.
 */
package de.lanteno.ffmpeg.pipeline;

import de.lanteno.ffmpeg.jni.FFmpegLibrary;
import de.lanteno.media.av.Codec2;
import de.lanteno.media.av.PixelFormat;
import de.lanteno.media.av.VideoCodec;
import de.lanteno.media.av.filter.FrameFilter;
import de.lanteno.media.av.pipeline.FilterFactory;
import de.lanteno.media.av.stream.VideoTrack;

import jakarta.annotation.Nonnull;

import java.util.function.Consumer;

public class FFmpeg {
    public static void initialize() {
        FFmpegLibrary.getLibraryPrefix();
    }

    public static FilterFactory<VideoTrack> createPipeline() {
        // Passes a callback that ignores the decoder, so the factory acts like
        // createPipelineWithConsumer with no observer.
        return createPipelineWithConsumer(d -> {});
    }

    public static FilterFactory<VideoTrack> createPipelineWithConsumer(
            final @Nonnull Consumer<FfmpegVideoDecoder> decoderCallback) {
        // The factory runs once per track, so each matching track gets its own new decoder, and
        // the callback sees that decoder before it is returned.
        return track -> {
            VideoCodec videoCodec = track.getCodecId();
            if (!Codec2.UNCOMPRESSED.equals(videoCodec)) {
                return FrameFilter.NO_OP;
            }
            PixelFormat pixelFormat = track.getPixelFormat();
            if (pixelFormat == null) {
                return FrameFilter.NO_OP;
            }
            switch (pixelFormat) {
                case V210, ARGB64BE -> {
                    FfmpegVideoDecoder decoder = new FfmpegVideoDecoder();
                    decoderCallback.accept(decoder);
                    return decoder;
                }
                default -> {
                    return FrameFilter.NO_OP;
                }
            }
        };
    }
}
