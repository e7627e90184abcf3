/*
 * Sets up FFmpeg's abuffersink as the output end of an audio filter graph and turns the frames it
 * yields into MediaBuffers. The wanted sample format, channel layout and sample rate are held in
 * three registries. configure fills any still unset from the incoming stream before the base class
 * builds the graph. setOptions pushes those values into the sink, and resolveConfig reads the
 * values actually negotiated on the output link back to describe the output stream. The graph's
 * input side is an abuffer described by AudioBufferSpec, with "anull" as the default chain in
 * between.
 */
package de.lanteno.ffmpeg.pipeline;

import de.lanteno.ffmpeg.FrameConverter;
import de.lanteno.ffmpeg.jni.avfilter.AVFilterContext;
import de.lanteno.ffmpeg.jni.avfilter.AVFilterLink;
import de.lanteno.ffmpeg.jni.avutil.AVFrame;
import de.lanteno.ffmpeg.jni.avutil.AVSampleFormat;
import de.lanteno.ffmpeg.jni.avutil.AVUtilLib;
import de.lanteno.ffmpeg.pipeline.timing.TimestampProvider;
import de.lanteno.jni.IntPointer;
import de.lanteno.jni.LongPointer;
import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.av.ChannelLayout;
import de.lanteno.media.av.FilterSampleFormat;
import de.lanteno.media.av.MediaBufferBuilder;
import de.lanteno.media.av.SampleFormat;
import de.lanteno.media.av.filter.DecodeResult;
import de.lanteno.media.av.filter.SampleTiming;
import de.lanteno.media.av.stream.AudioStreamInfo;
import de.lanteno.media.av.stream.StreamInfo;
import de.lanteno.media.av.stream.builder.StreamInfoBuilder;
import de.lanteno.media.av.time.AvMetadata;
import de.lanteno.media.av.time.TimeBase;
import de.lanteno.settings.CallbackRegistry;
import de.lanteno.settings.ConfigFactory;

import java.nio.ByteBuffer;
import java.util.List;

/**
 * Filter wrapping the 'abuffersink' FFmpeg filter.
 *
 */
public class AudioSinkFilter extends FfmpegFilter {

    /**
     * Shared spec used by every instance to describe the abuffer source from the input stream.
     */
    public static final FilterSpec<AudioStreamInfo> SOURCE_SPEC
            = new AudioBufferSpec();

    private final CallbackRegistry<SampleFormat> sampleFormat;
    private final CallbackRegistry<ChannelLayout> channelLayout;
    private final CallbackRegistry<Integer> sampleRate;

    /**
     * Creates a new instance.
     */
    public AudioSinkFilter() {
        // Format and layout start as null and the rate as -1, the markers configure checks to
        // decide whether to inherit from the input stream.
        this.sampleFormat = ConfigFactory.create(
                "sampleFormat", null, false, SampleFormat.class, this);
        this.channelLayout = ConfigFactory.create(
                "acl", null, false, ChannelLayout.class, this);
        this.sampleRate = ConfigFactory.create(
                "sampleRate", -1, false, Integer.class, this);

        getSourceSpec().set(SOURCE_SPEC);
        // "anull" passes audio through unchanged, so without a different chain the sink only
        // converts to the configured format.
        getFilterChain().set(
                "anull");
    }

    /***
     * Get the desired sample format for the decoded audio output.
     *
     * @return registry providing/taking the sample format.
     */
    public CallbackRegistry<SampleFormat> getSampleFormat() {
        return sampleFormat;
    }

    /**
     * Get the desired channel layout for the decoded audio output.
     *
     * @return registry providing/taking the channel layout.
     */
    public CallbackRegistry<ChannelLayout> getChannelLayout() {
        return channelLayout;
    }

    /**
     * Get the desired sample rate for the decoded audio output.
     *
     * @return registry providing/taking the sample rate.
     */
    public CallbackRegistry<Integer> getSampleRate() {
        return sampleRate;
    }

    @Override
    public DecodeResult configure(StreamInfo i) {
        // Only unset values are filled, so anything set before configure overrides the input
        // stream's value.
        if(getSampleFormat().get() == null) {
            getSampleFormat().set(
                    ((AudioStreamInfo) i).getSampleFormat());
        }

        if(getChannelLayout().get() == null) {
            getChannelLayout().set(
                    ((AudioStreamInfo) i).getChannelLayout());
        }

        if(getSampleRate().get() == -1) {
            getSampleRate().set(
                    ((AudioStreamInfo) i).getSampleRate());
        }

        // The registries must be filled before this call, because setOptions reads them while the
        // base class builds the graph.
        return super.configure(i);
    }

    protected AudioStreamInfo buildOutputConfig(AudioStreamInfo sourceCfg) {
        // The output link carries the parameters the graph negotiated, which can differ from the
        // input stream.
        AVFilterLink link = getOutputLink();
        StreamInfoBuilder streamBldr = new StreamInfoBuilder();
        streamBldr.from(sourceCfg);
        streamBldr.channelLayout(ChannelLayout.fromMask(
                link.channel_layout()));
        SampleFormat smplFmt = AVSampleFormat.fromValue(
                link.format()).toSampleFormat();
        streamBldr.sampleFormat(smplFmt);
        streamBldr.sampleType(toFilterFormat(smplFmt));
        streamBldr.sampleRate(link.sample_rate());

        // The link's time base replaces the source's, so duration and start time are rescaled into
        // it below.
        TimeBase newTb = TimeBase.of(
                link.time_base().num(),
                link.time_base().den());

        streamBldr.timebase(newTb);
        // An unknown duration keeps its marker value instead of being rescaled.
        streamBldr.duration(sourceCfg.getDuration()
                == StreamInfo.UNKNOWN_DURATION? StreamInfo.UNKNOWN_DURATION
                        : sourceCfg.getDuration().rescale(newTb));

        streamBldr.startTime(sourceCfg.getStartTime().rescale(
                streamBldr.getTimebase()));

        return streamBldr.build();
    }

    /**
     * Maps a sample format to its bit width, with planar and interleaved variants treated alike;
     * any format not listed, such as double, yields null.
     */
    private FilterSampleFormat toFilterFormat(SampleFormat format) {
        FilterSampleFormat filterSampleFormat = null;

        switch(format) {
            case FLOAT_P:
            case FLOAT:
            case SIGNED_32_BIT:
            case SIGNED_32_BIT_P:
                filterSampleFormat = FilterSampleFormat.BITS_32;
                break;
            case SIGNED_16_BIT:
            case SIGNED_16_BIT_P:
                filterSampleFormat = FilterSampleFormat.BITS_16;
                break;
            case UNSIGNED_8_BIT:
            case UNSIGNED_8_BIT_P:
                filterSampleFormat = FilterSampleFormat.BITS_8;
                break;
            default:
                break;
        }

        return filterSampleFormat;
    }

    @Override
    protected String getFilterName() {
        return "abuffersink";
    }

    @Override
    protected AVFilterContext setOptions(AVFilterContext ctx) {
        // The list follows FFmpeg's convention of ending with AV_SAMPLE_FMT_NONE.
        int[] sampleFmts = new int [] {
                AVSampleFormat.fromSampleFormat(this.sampleFormat.get())
                    .value(),
                AVSampleFormat.AV_SAMPLE_FMT_NONE.value()
        };

        final IntPointer fmtPtr = IntPointer.of(sampleFmts);
        // The size argument is 4 bytes, the width of one int, so the option receives the single
        // format value.
        AVUtilLib.av_opt_set_bin(ctx.ptr,
                "sample_fmts", fmtPtr, 4, AVUtilLib.AV_OPT_SEARCH_CHILDREN);

        // The mask is a 64-bit value and is passed with a size of 8 bytes, one long.
        long[] channelLayouts = new long []
                { ChannelLayout.toMask(this.channelLayout.get()), -1 };
        final LongPointer chLayoutPtr = LongPointer.of(channelLayouts);
        AVUtilLib.av_opt_set_bin(ctx.ptr, "channel_layouts",
                chLayoutPtr, 8, AVUtilLib.AV_OPT_SEARCH_CHILDREN);

        // Reads the rate that configure filled in from the input stream unless one was set
        // beforehand.
        final int[] sampleRates = new int [] { sampleRate.get(), -1 };
        final IntPointer sampleRatePtr = IntPointer.of(sampleRates);

        AVUtilLib.av_opt_set_bin(ctx.ptr, "sample_rates",
                sampleRatePtr, 4, AVUtilLib.AV_OPT_SEARCH_CHILDREN);
        return ctx;
    }

    @Override
    protected MediaBuffer wrapFrame(AVFrame avFrame) {
        // Both timestamps come from the configured TimestampProvider, which must be set before
        // frames arrive.
        AvMetadata firstDts = ((TimestampProvider) getTimestampProvider().get()).getDts(avFrame, getStreamInfo());
        AvMetadata firstPts = ((TimestampProvider) getTimestampProvider().get()).getPts(avFrame, getStreamInfo());
        // Converts the frame's sample count into a duration using the stream's rate, which is then
        // passed along when the frame is split into buffers.
        long sampleDuration = SampleTiming.duration(
                        avFrame.nb_samples(), (AudioStreamInfo) getStreamInfo());
        // planar formats carry one buffer per channel
        List<ByteBuffer> buffers = FrameConverter.toByteBuffers(avFrame,
                ((AudioStreamInfo) getStreamInfo()).getSampleFormat().isPlanar()? avFrame.channels() : 1,
                sampleDuration);

        MediaBufferBuilder builder = new MediaBufferBuilder().buffers(buffers);
        builder.attach(StreamInfo.class, getStreamInfo());
        builder.dts(firstDts);
        builder.pts(firstPts);
        // The native frame is freed only when the MediaBuffer is released, so the buffers stay
        // usable until then.
        builder.onRelease(
                () -> {
                    avFrame.free();
                });

        return builder.build();
    }

    @Override
    protected StreamInfo resolveConfig(StreamInfo sourceCfg) {
        // Called with the source stream description; the result is rebuilt from the negotiated
        // link values.
        return buildOutputConfig((AudioStreamInfo) sourceCfg);
    }
}
