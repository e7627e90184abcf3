/*
 * Supplies the native backend's implementations of AnalysisFactory. The two ByteSource methods
 * open the content either as a demuxer or as an FFmpegSource. createJob picks a decoder by media
 * type, and createSink hands codec lookup to CodecRegistry. The remaining getters build a new
 * filter object on every call. The factory holds no fields, so its methods can be called in any
 * order and callers never share the returned instances.
 */
package de.lanteno.ffmpeg.factory;

import de.lanteno.content.ByteSource;
import de.lanteno.ffmpeg.CodecRegistry;
import de.lanteno.ffmpeg.pipeline.AudioDecoder;
import de.lanteno.ffmpeg.pipeline.AudioResampler;
import de.lanteno.ffmpeg.pipeline.FFScaler;
import de.lanteno.ffmpeg.pipeline.FFVideoEncoder;
import de.lanteno.ffmpeg.pipeline.FFmpegSource;
import de.lanteno.ffmpeg.pipeline.FfmpegDemuxer;
import de.lanteno.ffmpeg.pipeline.HwDecoder;
import de.lanteno.ffmpeg.pipeline.ImageCopyFilter;
import de.lanteno.media.av.MediaType;
import de.lanteno.media.av.VideoCodec;
import de.lanteno.media.av.VideoEncoder;
import de.lanteno.media.av.analysis.AnalysisFactory;
import de.lanteno.media.av.filter.AudioFormatFilter;
import de.lanteno.media.av.filter.EncoderConfigFilter;
import de.lanteno.media.av.filter.Filter;
import de.lanteno.media.av.filter.FilterOptions;
import de.lanteno.media.av.filter.ValueProvider;
import de.lanteno.media.av.pipeline.FilterDescriptor;
import de.lanteno.media.av.pipeline.PipelineNode;

/**
 * Factory for the native backend, mostly delegating to other classes.
 */
public class FFmpegFactory implements AnalysisFactory
{

    public FFmpegFactory()
    {
    }

    @Override
    public PipelineNode createPipeline(ByteSource src) {
        return FfmpegDemuxer.create(src);
    }

    @Override
    public FilterDescriptor createProcessor(ByteSource src) {
        return FFmpegSource.open(src);
    }

    @Override
    public AudioFormatFilter getHistogramSettings() {
        return new AudioResampler();
    }

    @Override
    public FilterOptions getFormat() {
        return new FFScaler();
    }

    @Override
    public Filter createJob(MediaType mediaType) {
        // The enum is compared by reference. VIDEO yields a HwDecoder and AUDIO an AudioDecoder.
        // Any other value, including null, falls through to the exception, whose message then ends
        // in that value's string form, for example "null".
        if (mediaType == MediaType.VIDEO) {
            return new HwDecoder();
        } else if (mediaType == MediaType.AUDIO){
            return new AudioDecoder();
        } else {
            throw new IllegalArgumentException("Unsupported media type: " + mediaType);
        }
    }

    @Override
    public ValueProvider getChannelLayout() {
        return new ImageCopyFilter();
    }

    @Override
    public EncoderConfigFilter getOptions() {
        return new FFVideoEncoder();
    }

    @Override
    public VideoEncoder createSink(VideoCodec videoCodec) {
        // Choosing an encoder for the codec is left entirely to CodecRegistry.
        return CodecRegistry.findVideoCodec(videoCodec);
    }

}
