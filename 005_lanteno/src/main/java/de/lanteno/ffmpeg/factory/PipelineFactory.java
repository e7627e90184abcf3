package de.lanteno.ffmpeg.factory;

import de.lanteno.ffmpeg.FfmpegFactory;
import de.lanteno.ffmpeg.pipeline.AudioProbe;
import de.lanteno.ffmpeg.pipeline.AudioTranscoder;
import de.lanteno.ffmpeg.pipeline.EncodeNode;
import de.lanteno.ffmpeg.pipeline.EncodeOptions;
import de.lanteno.ffmpeg.pipeline.FFmpeg;
import de.lanteno.ffmpeg.pipeline.FrameReader;
import de.lanteno.ffmpeg.pipeline.StreamMuxer;
import de.lanteno.ffmpeg.pipeline.VideoProbe;
import de.lanteno.ffmpeg.pipeline.VideoTranscoder;
import de.lanteno.media.av.AudioCodec;
import de.lanteno.media.av.Codec;
import de.lanteno.media.av.Encoder;
import de.lanteno.media.av.VideoCodec;
import de.lanteno.media.av.factory.MediaPipelineFactory;
import de.lanteno.media.av.info.FilterSpec;
import de.lanteno.media.av.pipeline.AudioPipelineNode;
import de.lanteno.media.av.pipeline.NodeFactory;
import de.lanteno.media.av.pipeline.PipelineNode;
import de.lanteno.media.av.stage.EncodeOptionsStage;
import de.lanteno.media.av.stage.EncodeStage;
import de.lanteno.media.av.stage.FrameReaderStage;
import de.lanteno.media.av.stage.MuxStage;
import de.lanteno.media.av.stage.TranscodeStage;
import de.lanteno.resource.ByteSource;

/**
 * Implementation of {@link MediaPipelineFactory} that instantiates the appropriate
 * nodes. It can be configured with the amount of threads to use
 * during the encode.
 */
public class PipelineFactory implements MediaPipelineFactory {

    /**
     * The amount of threads to use.
     * 
     * If not set the ffmpeg default is used.
     */
    private final Integer threads;

    /**
     * Instantiate a new object w/o setting the amount of threads.
     */
    public PipelineFactory() {
        // A null thread count leaves the setting untouched, so ffmpeg picks its own default.
        this(null);
    }

    /**
     * Instantiate a new object and sets the amount of threads. If the parameter is
     * set to {@code null} then the ffmpeg default is used.
     * 
     * @param threads The amount of threads to use for this encode.
     */
    public PipelineFactory(Integer threads) {
        this.threads = threads;
    }

    @Override
    public PipelineNode createVideoProbe(ByteSource input) {
        return VideoProbe.open(input);
    }

    @Override
    public AudioPipelineNode createAudioProbe(ByteSource input) {
        return AudioProbe.open(input);
    }

    @Override
    public EncodeOptionsStage createEncodeOptions() {
        return new EncodeOptions();
    }

    @Override
    public FrameReaderStage createFrameReader() {
        return new FrameReader();
    }

    @Override
    public TranscodeStage createTranscoder(Codec type) {

        // The codec's type selects the transcoder. A codec that is neither video nor audio,
        // including null, ends in IllegalArgumentException.
        if (type instanceof VideoCodec) {
            return new VideoTranscoder();

        } else if (type instanceof AudioCodec) {
            return new AudioTranscoder();
        }

        throw new IllegalArgumentException("Unsupported codec: " + type);
    }

    @Override
    public NodeFactory<FilterSpec> createFilterFactory() {
        // The FFmpeg singleton is looked up on every call, not when this factory is created.
        return fp -> FFmpeg.getInstance().createFilter(fp);
    }

    @Override
    public MuxStage createMuxer() {
        return new StreamMuxer();
    }

    @Override
    public EncodeStage createEncoderBuilder() {
        // Each call returns a new node. Threads are written only when configured; otherwise the
        // node's settings keep their default.
        EncodeNode builder = new EncodeNode();

        if (threads != null) {
            builder.getSettings().setThreads(threads);
        }

        return builder;
    }

    @Override
    public Encoder createCodec(VideoCodec codec) {
        return FfmpegFactory.createEncoder(codec);
    }

}
