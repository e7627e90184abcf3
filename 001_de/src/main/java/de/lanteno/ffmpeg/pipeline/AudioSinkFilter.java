/*
 * Ends an ffmpeg filter graph with an abuffersink whose sample format, channel layout and sample
 * rate are set from attribute values, and wraps the frames it emits as media buffers. The
 * constructor installs AudioSourceArgs as the filter descriptor and appends anull to the graph.
 * configure fills any unset attribute from the incoming stream before calling the base configure.
 * wrapFilter writes these attribute values as the sink's options. The output stream is rebuilt
 * from what the output link reports, and each frame is freed by the release flag of the buffer
 * that wraps it.
 */
package de.lanteno.ffmpeg.pipeline;

import de.lanteno.attribute.Attribute2;
import de.lanteno.attribute.AttributeFactory;
import de.lanteno.ffmpeg.FrameConverter;
import de.lanteno.ffmpeg.jni.avfilter.AVFilterContext;
import de.lanteno.ffmpeg.jni.avfilter.AVFilterLink;
import de.lanteno.ffmpeg.jni.avutil.AVFrame;
import de.lanteno.ffmpeg.jni.avutil.AVSampleFormat;
import de.lanteno.ffmpeg.jni.avutil.AVUtilLib;
import de.lanteno.ffmpeg.pipeline.timing.FrameTiming;
import de.lanteno.jni.IntPointer;
import de.lanteno.jni.LongPointer;
import de.lanteno.media.codec.ChannelLayout;
import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.av.MediaBufferBuilder;
import de.lanteno.media.av.SampleFormat;
import de.lanteno.media.av.StreamCodec;
import de.lanteno.media.av.filter.AudioFrames;
import de.lanteno.media.av.filter.StageResult;
import de.lanteno.media.av.streams.AudioStream;
import de.lanteno.media.av.streams.Stream2;
import de.lanteno.media.av.container.impl.AudioStreamBuilder;
import de.lanteno.media.av.time.TimeBase;
import de.lanteno.media.av.time.TimeValue;

import java.util.List;

public class AudioSinkFilter extends FilterPipe {

    /**
     * Shared descriptor that produces abuffer arguments from an AudioStream.
     */
    public static final FilterConfig<AudioStream> argsFactory = new AudioSourceArgs();

    private final Attribute2<SampleFormat> sampleFormat = AttributeFactory.create("sampleFormat", null, false, SampleFormat.class, this);
    private final Attribute2<ChannelLayout> channelLayout = AttributeFactory.create("acl", null, false, ChannelLayout.class, this);
    /**
     * -1 marks an unset rate, as null does for the other two attributes.
     */
    private final Attribute2<Integer> sampleRate = AttributeFactory.create("sampleRate", -1, false, Integer.class, this);

    public AudioSinkFilter() {
        getFilterDescriptor().setValue(argsFactory);
        getGraph().append("anull");
    }

    /**
     * Gives the sample format attribute that configure fills and wrapFilter reads.
     */
    public Attribute2<SampleFormat> createSinkFilter() {
        return sampleFormat;
    }

    public Attribute2<ChannelLayout> getChannelLayout() {
        return channelLayout;
    }

    public Attribute2<Integer> getSampleRate() {
        return sampleRate;
    }

    @Override
    public StageResult configure(Stream2 stream) {
        // unset attributes are taken over from the incoming stream
        if (createSinkFilter().getValue() == null) {
            createSinkFilter().setValue(((AudioStream) stream).getSampleFormat());
        }
        if (getChannelLayout().getValue() == null) {
            getChannelLayout().setValue(((AudioStream) stream).getChannelLayout());
        }
        if (getSampleRate().getValue() == -1) {
            getSampleRate().setValue(((AudioStream) stream).getSampleRate());
        }
        return super.configure(stream);
    }

    /**
     * Describes the stream after negotiation: layout, sample format, codec, rate and time base all
     * come from the sink's output link rather than from the input. Example: a link time base of
     * 1/48000 gives TimeBase.of(1, 48000).
     */
    protected AudioStream createOutputStream(AudioStream inputStream) {
        AVFilterLink outputLink = getOutputLink();

        final AudioStreamBuilder outputStream = new AudioStreamBuilder();
        outputStream.fromStream(inputStream);
        outputStream.setChannelLayout(ChannelLayout.fromMask(outputLink.channel_layout()));
        SampleFormat sampleFormat = AVSampleFormat.fromValue(outputLink.format()).toSampleFormat();
        outputStream.setSampleFormat(sampleFormat);
        outputStream.setCodec(mapSampleFormat(sampleFormat));
        outputStream.setSampleRate(outputLink.sample_rate());
        final TimeBase timeBase = TimeBase.of(outputLink.time_base().num(), outputLink.time_base().den());
        outputStream.setTimeBase(timeBase);
        outputStream.setDuration(inputStream.getStartTime() == Stream2.DEFAULT_TIME_BASE ? Stream2.DEFAULT_TIME_BASE : inputStream.getStartTime().convertTo(timeBase));
        outputStream.setStartTime(inputStream.getDuration().convertTo(outputStream.getTimeBase()));
        return outputStream.buildAudioStream();
    }

    /**
     * Planar and interleaved variants share a PCM width, and other formats give null.
     */
    private StreamCodec mapSampleFormat(SampleFormat format) {
        StreamCodec codec = null;
        switch(format) {
            case FLOAT:         codec = StreamCodec.PCM_32_BIT; break;
            case FLOAT_P:       codec = StreamCodec.PCM_32_BIT; break;
            case SIGNED_16_BIT: codec = StreamCodec.PCM_16_BIT; break;
            case SIGNED_16_BIT_P: codec = StreamCodec.PCM_16_BIT; break;
            case SIGNED_32_BIT: codec = StreamCodec.PCM_32_BIT; break;
            case SIGNED_32_BIT_P: codec = StreamCodec.PCM_32_BIT; break;
            case UNSIGNED_8_BIT: codec = StreamCodec.PCM_8_BIT; break;
            case UNSIGNED_8_BIT_P: codec = StreamCodec.PCM_8_BIT; break;
        }
        return codec;
    }

    @Override
    protected String getFilterDescription() {
        return "abuffersink";
    }

    /**
     * Each sink option gets the single attribute value, so the values must be set by then.
     * configure provides them for attributes left unset.
     */
    @Override
    protected AVFilterContext wrapFilter(AVFilterContext context) {
        // set output attributes, each list is terminated by a none / -1 entry
        IntPointer sampleFormatsPtr = IntPointer.of(new int[] { AVSampleFormat.fromSampleFormat(sampleFormat.getValue()).value(), AVSampleFormat.AV_SAMPLE_FMT_NONE.value() });
        AVUtilLib.av_opt_set_bin(context.ptr,  "sample_fmts", sampleFormatsPtr, 4, AVUtilLib.optSearchChildren);

        LongPointer channelLayoutsPtr = LongPointer.allocateValues(new long[] { ChannelLayout.toMask(channelLayout.getValue()), -1 });
        AVUtilLib.av_opt_set_bin(context.ptr, "channel_layouts", channelLayoutsPtr, 8, AVUtilLib.optSearchChildren);

        IntPointer sampleRatePtr = IntPointer.of(new int[] { sampleRate.getValue(), -1 });
        AVUtilLib.av_opt_set_bin(context.ptr, "sample_rates", sampleRatePtr, 4, AVUtilLib.optSearchChildren);

        return context;
    }

    @Override
    protected MediaBuffer wrapFrame(final AVFrame frame) {
        // The pts generator attribute must hold a FrameTiming, or reading it throws.
        final TimeValue pts = getPtsGenerator().getValue().getBestEffortTime(frame, getOutput());
        final TimeValue duration = getPtsGenerator().getValue().getPacketDuration(frame, getOutput());

        // Byte size of one buffer for nb_samples, computed from the output stream description.
        final long bytesPerFrame = AudioFrames.bytesFor(frame.nb_samples(), (AudioStream) getOutput());
        // Planar output yields one buffer per channel of the frame's layout, and interleaved
        // output a single buffer.
        int buffers = ((AudioStream) getOutput()).getSampleFormat().isPlanar() ? frame.ch_layout().nb_channels() : 1;

        final List internalBuffers = FrameConverter.toByteBuffers(frame, buffers, bytesPerFrame);
        MediaBufferBuilder mediaBuffer = new MediaBufferBuilder().setBuffers(internalBuffers);

        mediaBuffer.setMetadata(Stream2.class, getOutput());
        mediaBuffer.setPts(pts);
        mediaBuffer.setDuration(duration);

        // the frame is freed once the buffer is released
        mediaBuffer.setFlags(() -> {
            frame.free();
        });

        return mediaBuffer.create();
    }

    /**
     * Delegates to createOutputStream, which reads the output link.
     */
    @Override
    protected Stream2 transformStream(Stream2 stream) {
        return createOutputStream((AudioStream) stream);
    }
}
