/*
 * Ends an audio filter chain in an abuffersink, fed by an abuffer source built from AbufferArgs
 * and joined to it by the pass-through anull filter. configure fills any unset target sample
 * format, channel layout or sample rate from the incoming track before the base stage configures.
 * attachSink reads those three attributes to restrict what the sink accepts, so they must hold
 * values by the time it runs. adaptStream describes the output track from what the sink's input
 * link negotiated, and convertFrame wraps each pulled AVFrame as a MediaBuffer that owns the
 * frame.
 */
package de.lanteno.ffmpeg.encoder;

import de.lanteno.ffmpeg.FrameConverter;
import de.lanteno.ffmpeg.filter.pts.PtsGenerator;
import de.lanteno.ffmpeg.jni.avfilter.AVFilterContext;
import de.lanteno.ffmpeg.jni.avfilter.AVFilterLink;
import de.lanteno.ffmpeg.jni.avutil.AVFrame;
import de.lanteno.ffmpeg.jni.avutil.AVSampleFormat;
import de.lanteno.ffmpeg.jni.avutil.AVUtilLib;
import de.lanteno.jni.IntPointer;
import de.lanteno.jni.LongPointer;
import de.lanteno.media.codec.AudioCodec;
import de.lanteno.media.codec.ChannelLayout;
import de.lanteno.media.codec.MediaBuffer;
import de.lanteno.media.codec.MediaBufferBuilder;
import de.lanteno.media.codec.SampleFormat;
import de.lanteno.media.av.audiomapping.AudioSizes;
import de.lanteno.media.av.audiomapping.FilterResult;
import de.lanteno.media.av.time.TimeBase;
import de.lanteno.media.av.common.Timestamp2;
import de.lanteno.media.av.info.AudioTrack;
import de.lanteno.media.av.info.MediaTrack;
import de.lanteno.media.av.g.builder.AudioStreamBuilder;
import de.lanteno.attribute.AttributeFactory;
import de.lanteno.attribute.Attribute2;

import java.nio.ByteBuffer;
import java.util.List;

public class AudioSinkFilter extends FilterStage {
    /**
     * One shared, stateless argument builder is used as the buffer source configuration by every
     * instance.
     */
    public static final FilterArgs<AudioTrack> abufferFactory = new AbufferArgs();
    /**
     * A null format, null layout or a rate of -1 means "not chosen", and configure then replaces
     * it with the input track's value.
     */
    private final Attribute2<SampleFormat> sampleFormat = AttributeFactory.create("sampleFormat", null, false, SampleFormat.class, this);
    private final Attribute2<ChannelLayout> channelLayout = AttributeFactory.create("acl", null, false, ChannelLayout.class, this);
    private final Attribute2<Integer> sampleRate = AttributeFactory.create("sampleRate", -1, false, Integer.class, this );

    public AudioSinkFilter() {
        // The source uses abuffer arguments, and anull passes audio through unchanged, so only the
        // sink's format constraints convert anything.
        getBufferSrcCfg().setValue(abufferFactory);
        getFilterName().setValue("anull");
    }

    public Attribute2<SampleFormat> getSampleFormat() {
        return sampleFormat;
    }

    public Attribute2<ChannelLayout> getChannelLayout() {
        return channelLayout;
    }

    public Attribute2<Integer> getSampleRate() {
        return sampleRate;
    }

    @Override
    public FilterResult configure(MediaTrack mediaTrack) {
        if(getSampleFormat().getValue() == null) {
            getSampleFormat().setValue(((AudioTrack)mediaTrack).getSampleFormat());
        }
        if(getChannelLayout().getValue() == null) {
            getChannelLayout().setValue(((AudioTrack)mediaTrack).getChannelLayout());
        }
        if(getSampleRate().getValue() == -1) {
            getSampleRate().setValue(((AudioTrack)mediaTrack).getSampleRate());
        }
        return super.configure(mediaTrack);
    }

    /**
     * Copies the input track and then overrides format, layout, rate and time base with the values
     * on the sink's input link. Start time and duration are converted to that link time base. For
     * example, 10 s as 10000 ticks at 1/1000 becomes 480000 ticks at 1/48000. An unset start time
     * stays unset instead of being converted.
     */
    protected AudioTrack buildStream(AudioTrack in) {
        AVFilterLink inputLink = getInputLink();
        AudioStreamBuilder audioStreamBuilder = new AudioStreamBuilder();
        audioStreamBuilder.setTrack(in);
        audioStreamBuilder.setChannelLayout(ChannelLayout.fromMask(inputLink.channel_layout()));
        SampleFormat sampleFormat = AVSampleFormat.fromValue(inputLink.format()).toSampleFormat();
        audioStreamBuilder.setSampleFormat(sampleFormat);
        audioStreamBuilder.setCodec(toOutputFormat(sampleFormat));
        audioStreamBuilder.setSampleRate(inputLink.sample_rate());
        TimeBase outClock = TimeBase.of(inputLink.time_base().num(), inputLink.time_base().den());
        audioStreamBuilder.setTimeBase(outClock);
        audioStreamBuilder.setStartTime(in.getStartTime() == MediaTrack.UNSET_RATIO ? MediaTrack.UNSET_RATIO : in.getStartTime().convert(outClock));
        audioStreamBuilder.setDuration(in.getDuration().convert(audioStreamBuilder.getTimeBase()));

        return audioStreamBuilder.build();
    }

    /**
     * Picks a raw codec by sample width, packed or planar alike: float and 32-bit map to the
     * 32-bit codec, 16-bit to 16, and 8-bit to 8. Any other format yields null.
     */
    private AudioCodec toOutputFormat(SampleFormat sampleFormat) {
        AudioCodec out = null;

        switch (sampleFormat) {
            case FLOAT_P:
            case FLOAT:
            case SIGNED_32_BIT:
            case SIGNED_32_BIT_P:
                out = AudioCodec.RAW_AUDIO_32;
                break;
            case SIGNED_16_BIT:
            case SIGNED_16_BIT_P:
                out = AudioCodec.RAW_AUDIO_16;
                break;
            case UNSIGNED_8_BIT:
            case UNSIGNED_8_BIT_P:
                out = AudioCodec.RAW_AUDIO_8;
                break;
        }
        return out;
    }

    @Override
    protected String getFilterType() {
        return "abuffersink";
    }

    @Override
    protected AVFilterContext attachSink(AVFilterContext sink) {
        // the byte sizes passed below cover the single value only, not the terminator
        IntPointer out_sample_fmts = IntPointer.of(
                new int[]{
                        AVSampleFormat.fromSampleFormat(sampleFormat.getValue()).value(),
                        AVSampleFormat.AV_SAMPLE_FMT_NONE.value()});

        AVUtilLib.av_opt_set_bin(sink.ptr, "sample_fmts",  out_sample_fmts, 4, AVUtilLib.optSearchChildren);

        // Channel masks are 64-bit, hence a LongPointer and 8 bytes for the single mask.
        LongPointer out_channel_layouts =
                LongPointer.of(new long[]{channelLayout.getValue().getChannelMask(), -1 });
        AVUtilLib.av_opt_set_bin(sink.ptr, "channel_layouts", out_channel_layouts, 8, AVUtilLib.optSearchChildren);

        // Sample rates are ints, so 4 bytes hold the one configured rate.
        IntPointer out_sample_rate =
                IntPointer.of(new int[]{sampleRate.getValue(), -1 });
        AVUtilLib.av_opt_set_bin(sink.ptr, "sample_rates", out_sample_rate, 4, AVUtilLib.optSearchChildren);

        return sink;
    }

    @Override
    protected MediaBuffer convertFrame(final AVFrame avFrame) {
        Timestamp2 pts =  ((PtsGenerator) getPtsGenerator().getValue()).getPts(avFrame, getSource());
        Timestamp2 duration = ((PtsGenerator) getPtsGenerator().getValue()).getDuration(avFrame, getSource());
        long sampleLen = AudioSizes.byteCountFor(avFrame.nb_samples(), (AudioTrack) getSource());
        List<ByteBuffer> buffers = FrameConverter.toByteBuffers(avFrame, ((AudioTrack) getSource()).getSampleFormat().isPlanar() ? avFrame.channels(): 1, sampleLen);
        final MediaBufferBuilder builder = new MediaBufferBuilder().setBuffers(buffers);
        builder.setMetadata(MediaTrack.class, getSource());
        builder.setPts(pts);
        builder.setDuration(duration);
        builder.setDisposable(() -> avFrame.free());
        return builder.build();
    }

    @Override
    protected MediaTrack adaptStream(MediaTrack mediaTrack) {
        return buildStream((AudioTrack) mediaTrack);
    }
}
