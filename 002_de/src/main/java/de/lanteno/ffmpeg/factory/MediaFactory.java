/*
 * Supplies the ffmpeg-based implementations of the analysis session's components. Every method but
 * encoderFor returns a new object on each call, and encoderFor looks the encoder up in
 * FfmpegEncoderRegistry.
 */
package de.lanteno.ffmpeg.factory;

import de.lanteno.ffmpeg.FfmpegEncoderRegistry;
import de.lanteno.ffmpeg.encoder.AudioDecoder;
import de.lanteno.ffmpeg.encoder.Demuxer;
import de.lanteno.ffmpeg.encoder.FFScale;
import de.lanteno.ffmpeg.encoder.FfmpegFrameSource;
import de.lanteno.ffmpeg.encoder.ImageConverter;
import de.lanteno.ffmpeg.encoder.ImageSource;
import de.lanteno.ffmpeg.encoder.SwrResampler;
import de.lanteno.ffmpeg.encoder.VideoDecoder;
import de.lanteno.media.codec.MediaType;
import de.lanteno.media.codec.VideoCodec;
import de.lanteno.media.codec.VideoEncoder;
import de.lanteno.media.av.analysis.AnalysisSession;
import de.lanteno.media.av.audiomapping.Filter;
import de.lanteno.media.av.audiomapping.FrameSource;
import de.lanteno.media.av.audiomapping.ImageScaler;
import de.lanteno.media.av.audiomapping.IntProperty;
import de.lanteno.media.av.audiomapping.ResamplerConfig;
import de.lanteno.media.av.pipeline.FilterControl;
import de.lanteno.media.av.pipeline.ProcessorConfig;

public class MediaFactory implements AnalysisSession {
    
    @Override
    public FilterControl getPipeline() {
        return new Demuxer();
    }
    
    @Override
    public ProcessorConfig getExecutor() {
        return new ImageSource();
    }
    
    @Override
    public ResamplerConfig getConfig() {
        return new SwrResampler();
    }
    
    @Override
    public ImageScaler getSink() {
        return new FFScale();
    }
    
    /**
     * Example: MediaType.AUDIO yields a fresh AudioDecoder; any type other than VIDEO or AUDIO
     * throws IllegalArgumentException naming it.
     */
    @Override
    public Filter analyzerFor(MediaType type) {
        if (type == MediaType.VIDEO) {
            return new VideoDecoder();
        } else if (type == MediaType.AUDIO) {
            return new AudioDecoder();
        } else {
            throw new IllegalArgumentException("Unsupported media type: " + type);
        }
    }
    
    @Override
    public IntProperty getResults() {
        return new ImageConverter();
    }
    
    @Override
    public FrameSource getFrameSource() {
        return new FfmpegFrameSource();
    }
    
    /**
     * What this returns for a codec without an encoder depends on FfmpegEncoderRegistry.
     */
    @Override
    public VideoEncoder encoderFor(VideoCodec codec) {
        return FfmpegEncoderRegistry.findVideoEncoder(codec);
    }

}
