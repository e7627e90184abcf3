/*
 * Implements AnalysisFactory by handing each request to an FFmpeg-backed pipeline component, with
 * no caching in the factory itself. The only state is an optional thread count, fixed at
 * construction and applied solely to the VideoEncoderPipeline returned by getCodecRegistry.
 * createEncoder dispatches on the codec's runtime type. getResultSource returns a lambda that
 * builds a new FFmpeg pipeline each time it makes a filter for a track.
 */
package de.lanteno.ffmpeg.factory;

import de.lanteno.content.InputSource2;
import de.lanteno.ffmpeg.CodecRegistry;
import de.lanteno.ffmpeg.pipeline.AudioDecoder;
import de.lanteno.ffmpeg.pipeline.AudioResampler;
import de.lanteno.ffmpeg.pipeline.FFmpeg;
import de.lanteno.ffmpeg.pipeline.FfmpegDemuxer;
import de.lanteno.ffmpeg.pipeline.FfmpegVideoDecoder;
import de.lanteno.ffmpeg.pipeline.ImageSource;
import de.lanteno.ffmpeg.pipeline.PixelFormatConverter;
import de.lanteno.ffmpeg.pipeline.VideoEncoderPipeline;
import de.lanteno.ffmpeg.pipeline.VideoFrameCopier;
import de.lanteno.media.av.AudioCodec;
import de.lanteno.media.av.Codec2;
import de.lanteno.media.av.VideoCodec;
import de.lanteno.media.av.VideoEncoder;
import de.lanteno.media.av.analysis.AnalysisFactory;
import de.lanteno.media.av.filter.AudioFormatFilter;
import de.lanteno.media.av.filter.CoalescingFilter;
import de.lanteno.media.av.filter.EncoderConfigFilter;
import de.lanteno.media.av.filter.FilterSettings;
import de.lanteno.media.av.filter.FrameFilter;
import de.lanteno.media.av.pipeline.FilterFactory;
import de.lanteno.media.av.pipeline.Pipeline;
import de.lanteno.media.av.pipeline.SourceElement;
import de.lanteno.media.av.stream.VideoTrack;

public class FFmpegFactory implements AnalysisFactory {

    /**
     * Null means no thread count is pushed to the encoder, so the encoder's own setting stays in
     * place.
     */
    private final Integer threadCount;

    public FFmpegFactory() {
        this(null);
    }

    public FFmpegFactory(Integer threadCount) {
        this.threadCount = threadCount;
    }

    @Override
    public Pipeline newPipeline(InputSource2 inputSource2) {
        return FfmpegDemuxer.create(inputSource2);
    }

    @Override
    public SourceElement newAnalyzer(InputSource2 inputSource2) {
        return ImageSource.open(inputSource2);
    }

    @Override
    public AudioFormatFilter getEncoderConfig() {
        return new AudioResampler();
    }

    @Override
    public FilterSettings getDecoderConfig() {
        return new PixelFormatConverter();
    }

    @Override
    public FrameFilter createEncoder(Codec2 codec) {
        // Video codecs get an FfmpegVideoDecoder and audio codecs an AudioDecoder. Any other
        // Codec2 subtype, and null because instanceof is false for null, ends in
        // IllegalArgumentException.
        if (codec instanceof VideoCodec) {
            return new FfmpegVideoDecoder();
        } else if (codec instanceof AudioCodec) {
            return new AudioDecoder();
        } else {
            throw new IllegalArgumentException("Unsupported codec: " + codec);
        }
    }

    @Override
    public FilterFactory<VideoTrack> getResultSource() {
        // Each call of the returned factory creates a separate pipeline through
        // FFmpeg.createPipeline before building the filter for the track.
        return track -> FFmpeg.createPipeline().createFilter(track);
    }

    @Override
    public CoalescingFilter getFormatInfo() {
        return new VideoFrameCopier();
    }

    @Override
    public EncoderConfigFilter getCodecRegistry() {
        VideoEncoderPipeline encoder = new VideoEncoderPipeline();
        if (threadCount != null) {
            // Set after construction through the encoder's thread-count property. For example, new
            // FFmpegFactory(4) sets 4 on every encoder returned here.
            encoder.getThreadCount().set(threadCount);
        }
        return encoder;
    }

    @Override
    public VideoEncoder createTrack(VideoCodec videoCodec) {
        return CodecRegistry.findVideoCodec(videoCodec);
    }
}
