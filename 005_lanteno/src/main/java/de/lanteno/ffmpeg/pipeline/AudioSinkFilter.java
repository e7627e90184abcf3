/*
 * Ends an FFmpeg audio filter graph. An abuffer source, built from FilterArgsBuilder arguments,
 * feeds a pass-through anull filter into an abuffersink, and frames leaving the sink become
 * pipeline buffers. Sample format, channel layout and sample rate are config properties; any left
 * unset take the input's values during configure, before the base configure runs. Output params
 * are read back from the sink's link, so they describe what the graph actually produced rather
 * than what was requested.
 */
package de.lanteno.ffmpeg.pipeline;

import de.lanteno.ffmpeg.BufferFrames;
import de.lanteno.ffmpeg.jni.avutil.AVFrame;
import de.lanteno.ffmpeg.jni.avutil.AVSampleFormat;
import de.lanteno.ffmpeg.pipeline.mapping.FrameMapper;
import de.lanteno.media.av.Buffer;
import de.lanteno.media.av.BufferBuilder;
import de.lanteno.media.av.ChannelLayout;
import de.lanteno.media.av.FilterSampleFormat;
import de.lanteno.media.av.SampleFormat;
import de.lanteno.media.av.params.AudioParams;
import de.lanteno.media.av.params.MediaParams;
import de.lanteno.media.av.params.builder.CodecParamsBuilder;
import de.lanteno.media.av.processing.Durations;
import de.lanteno.media.av.processing.FilterResult;
import de.lanteno.media.av.time.MediaValue;
import de.lanteno.media.av.time.TimeBase;
import de.lanteno.properties.ConfigProperty;
import de.lanteno.properties.PropertyFactory;

import java.util.List;

public class AudioSinkFilter extends AbstractFilter {

    /**
     * Registered with the base class as the buffer source config; it reads this filter's
     * properties each time it builds source arguments.
     */
    public final ArgsProvider<AudioParams> argsBuilder = new FilterArgsBuilder(this);

    private final ConfigProperty<SampleFormat> sampleFormat = PropertyFactory.create("sampleFormat", null, false, SampleFormat.class, this);
    private final ConfigProperty<ChannelLayout> channelLayout = PropertyFactory.create("acl", null, false, ChannelLayout.class, this);
    /**
     * -1 marks an unset sample rate, because this property defaults to -1 rather than null.
     */
    private final ConfigProperty<Integer> sampleRate = PropertyFactory.create("sampleRate", -1, false, Integer.class, this);

    public AudioSinkFilter() {
        // The default filter is anull, which passes audio through unchanged, so the output follows
        // the source arguments unless the filter property is changed.
        getBufferSrcConfigProp().set(argsBuilder);
        getFilterProp().set("anull");
    }

    public ConfigProperty<SampleFormat> getSampleFormat() {
        return sampleFormat;
    }

    public ConfigProperty<ChannelLayout> getChannelLayout() {
        return channelLayout;
    }

    public ConfigProperty<Integer> getSampleRate() {
        return sampleRate;
    }

    @Override
    public FilterResult configure(MediaParams input) {

        // Only unset properties are filled, so explicit settings survive; the input must be
        // AudioParams or the casts fail.
        if (getSampleFormat().get() == null) {
            getSampleFormat().set(((AudioParams)input).getSampleFormat());
        }

        if (getChannelLayout().get() == null) {
            getChannelLayout().set(((AudioParams)input).getChannelLayout());
        }

        if (getSampleRate().get() == -1) {
            getSampleRate().set(((AudioParams)input).getSampleRate());
        }

        return super.configure(input);
    }

    protected AudioParams buildOutputParams(AudioParams inputParams) {

        // Channel layout, sample format, sample rate and time base all come from the negotiated
        // output link, not from the input params.
        final var outputLink = getOutputLink();

        var b = new CodecParamsBuilder();

        b.from(inputParams);

        var ac = outputLink.ch_layout().toAudioChannelLayout();
        b.channelLayout(ac);

        var sampleFormat = AVSampleFormat.fromValue(outputLink.format()).toSampleFormat();
        b.sampleFormat(sampleFormat);

        b.filterSampleFormat(toFilterFormat(sampleFormat));

        b.sampleRate(outputLink.sample_rate());

        TimeBase timeBase = TimeBase.of(outputLink.time_base().num(),
                                                    outputLink.time_base().den());
        b.timeBase(timeBase);

        // Duration is rescaled to the link time base unless it is the no-duration marker; for
        // example, 48000 ticks at 1/48000 become 1000 at 1/1000.
        var duration = inputParams.getDuration() == MediaParams.NO_DURATION
                ? MediaParams.NO_DURATION
                : inputParams.getDuration().rescale(timeBase);
        b.duration(duration);

        // Start time is rescaled to the builder's time base, which was just set to the link time
        // base above.
        b.startTime(inputParams.getStartTime().rescale(b.getTimeBase()));

        return b.build();
    }

    private FilterSampleFormat toFilterFormat(SampleFormat sampleFormat) {
        FilterSampleFormat result = null;
        // Maps a sample format to its sample width; formats not listed fall through and return
        // null.
        switch (sampleFormat) {
            case FLOAT_P:
            case FLOAT:
            case SIGNED_32_BIT:
            case SIGNED_32_BIT_P:
                result = FilterSampleFormat.BITS_32;
                break;
            case SIGNED_16_BIT:
            case SIGNED_16_BIT_P:
                result = FilterSampleFormat.BITS_16;
                break;
            case UNSIGNED_8_BIT:
            case UNSIGNED_8_BIT_P:
                result = FilterSampleFormat.BITS_8;
                break;
        }
        return result;
    }

    @Override
    protected String getFilterName() {
        return "abuffersink";
    }

    @Override
    protected Buffer convertFrame(AVFrame frame) {

        MediaValue pts = ((FrameMapper) getFrameMapperProp().get()).getPts(frame, getOutputParams());
        MediaValue dts = ((FrameMapper) getFrameMapperProp().get()).getDts(frame, getOutputParams());

        // Duration follows from the frame's sample count and the output params' sample rate.
        long duration = Durations.fromSamples(frame.nb_samples(), (AudioParams) getOutputParams());

        // Planar output gets one byte buffer per channel and interleaved output a single buffer;
        // planar stereo, for example, yields two.
        List bufs = BufferFrames.toByteBuffers(
                frame,
                ((AudioParams) getOutputParams()).getSampleFormat().isPlanar() ? frame.ch_layout().nb_channels() : 1, duration);

        BufferBuilder builder = new BufferBuilder()
                .buffers(bufs);

        builder.attribute(MediaParams.class, getOutputParams());
        builder.pts(pts);
        builder.dts(dts);
        // The native frame stays allocated until the built buffer is released.
        builder.onRelease(() -> frame.free());
        return builder.build();
    }

    @Override
    protected MediaParams createOutput(MediaParams inputParams) {
        return buildOutputParams((AudioParams) inputParams);
    }
}
