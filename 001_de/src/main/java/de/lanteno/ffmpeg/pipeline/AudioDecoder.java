package de.lanteno.ffmpeg.pipeline;

import de.lanteno.ffmpeg.FrameConverter;
import de.lanteno.ffmpeg.sidedata.DataProvider;
import de.lanteno.ffmpeg.jni.NativeBufferUtils;
import de.lanteno.ffmpeg.jni.avcodec.AVCodec;
import de.lanteno.ffmpeg.jni.avcodec.AVCodecContext;
import de.lanteno.ffmpeg.jni.avutil.AVFrame;
import de.lanteno.ffmpeg.pipeline.timing.FrameTiming;
import de.lanteno.media.codec.ChannelLayout;
import de.lanteno.media.av.ChannelLayouts;
import de.lanteno.media.av.Codec2;
import de.lanteno.media.av.FourCC;
import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.av.MediaBufferBuilder;
import de.lanteno.media.av.MediaType;
import de.lanteno.media.av.SampleFormat;
import de.lanteno.media.av.StreamCodec;
import de.lanteno.media.av.filter.AudioFrames;
import de.lanteno.media.av.filter.StageResult;
import de.lanteno.media.av.streams.AudioStream;
import de.lanteno.media.av.streams.ChunkIndex;
import de.lanteno.media.av.streams.Stream2;
import de.lanteno.media.av.container.impl.AudioFrameBuilder;
import de.lanteno.media.av.container.impl.AudioStreamBuilder;
import de.lanteno.media.av.streams.properties.ExtraData;
import de.lanteno.media.av.streams.properties.Mp4aConfig;
import de.lanteno.media.av.streams.properties.PacketData;

import java.nio.ByteBuffer;
import java.util.List;

/**
 * Decoder stage that turns compressed audio into PCM media buffers and stamps each buffer with a
 * running timestamp from a FrameTiming.
 */
public class AudioDecoder extends FFmpegDecoder<AudioStream> {

    /**
     * Per-stream timing state. reset() replaces it so that timestamps restart from the next
     * decoded frame.
     */
    private FrameTiming timestamps = newTimestamps();

    /**
     * Prepares the context before it is opened. Extradata comes from a different source depending
     * on the stream's origin and codec. The mp4a origin is checked first, so it wins even when the
     * codec would match a later branch.
     */
    @Override
    AVCodecContext createCodecContext(AVCodec codec) {
        AVCodecContext codecContext = AVCodecContext.alloc(codec);
        // autodetect encoder bugs
        codecContext.workaround_bugs(1);
        // guess motion vectors and deblock
        codecContext.error_concealment(3);
        // Frames are reference-counted, so a decoded frame stays valid past the next decode call.
        // wrapFrame hands it to the buffer's handle, which frees it.
        codecContext.refcounted_frames(1);
        codecContext.channels(getInput().getSampleFormat().getNumChannels());
        codecContext.channel_layout(ChannelLayout.toMask(getInput().getSampleFormat()));
        codecContext.sample_rate(getInput().getChannelCount());
        codecContext.bits_per_coded_sample(getInput().getBitsPerSample());

        codecContext.pkt_timebase().den(getInput().getLanguage().getDenominator());
        codecContext.pkt_timebase().num(getInput().getLanguage().getNumerator());

        FourCC origin = getInput().getOrigin();

        // A missing Mp4aConfig leaves extradata unset rather than failing.
        if (FourCC.of("mp4a").equals(origin)) {
            Mp4aConfig mp4aConfig = getInput().unwrap(Mp4aConfig.class);
            if (mp4aConfig != null) {
                codecContext.extradata(NativeBufferUtils.copyToNative(mp4aConfig.getData()));
                // The size is taken from limit(), not remaining(), and getData() is called a
                // second time for it.
                codecContext.extradata_size(mp4aConfig.getData().limit());
            }
        } else if (getInput().getStreamCodec().equals(Codec2.EXTRADATA_CODEC)) {
            ExtraData extraData = getInput().unwrap(ExtraData.class);
            if (extraData != null) {
                codecContext.extradata(NativeBufferUtils.copyToNative(extraData.getData()));
                codecContext.extradata_size(extraData.getData().limit());
            }
        } else if (getInput().getStreamCodec().equals(Codec2.WMA_1) ||
                getInput().getStreamCodec().equals(Codec2.WMA_2) ||
                getInput().getStreamCodec().equals(Codec2.WMA_3)) {
            // Unlike the other branches, the WMA decoders cannot start without this data, so its
            // absence is an error for all three WMA codecs.
            PacketData packetData = getInput().unwrap(PacketData.class);
            if (packetData == null) {
                throw new IllegalArgumentException("wma2 config data missing");
            }
            codecContext.bit_rate(packetData.getBitRate());
            codecContext.block_align(packetData.getBlockAlign());
            codecContext.extradata(NativeBufferUtils.copyToNative(packetData.getExtraData()));
            // Here the size comes from the declared extradata size, not from the buffer's limit.
            codecContext.extradata_size(packetData.getExtraDataSize());
        } else {
            // This fallback takes any DataProvider without knowing its format, hence the warning.
            DataProvider dataProvider = getInput().unwrap(DataProvider.class);
            if (dataProvider != null) {
                logger.warn("using unknown audio extradata");
                codecContext.extradata(NativeBufferUtils.copyToNative(dataProvider.getData()));
                codecContext.extradata_size(dataProvider.getData().limit());
            }
        }

        return codecContext;
    }

    /**
     * Describes the decoded PCM output stream from the state of the opened codec context.
     */
    AudioStream buildConfig(AVCodecContext codecContext) {
        SampleFormat audioInfo = getCodecContext().sample_fmt().toSampleFormat();

        // Falls back to the input's format when the native sample format has no mapping.
        if (audioInfo == null)
            audioInfo = getInput().getAudioInfo();

        if (logger.isTraceEnabled()) {
            logger.trace("Processing audio with channel layout {}",
                    Long.toBinaryString(getCodecContext().channel_layout()));
        }
        // fromMask returns null when the mask maps to no known layout. The input's layout is then
        // preferred, and the decoder's channel count is used only when the input has none.
        ChannelLayout channelLayout = ChannelLayout.fromMask(getCodecContext().channel_layout());
        if (null == channelLayout) {
            int numChannels = getCodecContext().channels();
            logger.debug("No channel layout specified. Falling back on num channels {}",numChannels);
            if (getInput().getSampleFormat() != null) {
                channelLayout = getInput().getSampleFormat();
            } else {
                channelLayout = ChannelLayouts.ofChannelCount(numChannels);
            }
        }

        AudioStreamBuilder audioStreamBuilder = new AudioStreamBuilder();

        audioStreamBuilder.setInput(getInput());

        StreamCodec streamCodec;
        // The PCM codec depends only on sample width, so packed and planar variants share one
        // codec, and FLOAT counts as 32-bit. Any other format throws. A null audioInfo would throw
        // NullPointerException from the switch itself.
        switch (audioInfo) {
            case FLOAT:
            case FLOAT_P:
            case SIGNED_32_BIT:
            case SIGNED_32_BIT_P:
                streamCodec = StreamCodec.PCM_32;
                break;
            case SIGNED_16_BIT:
            case SIGNED_16_BIT_P:
                streamCodec = StreamCodec.PCM_16;
                break;
            case UNSIGNED_8_BIT:
            case UNSIGNED_8_BIT_P:
                streamCodec = StreamCodec.PCM_8;
                break;
            default:
                throw new IllegalStateException("Unsupported sample format " + audioInfo);
        }

        audioStreamBuilder.setStreamCodec(streamCodec);
        audioStreamBuilder.setSampleFormat(audioInfo);

        audioStreamBuilder.setChannelLayout(channelLayout);

        audioStreamBuilder.setFrameSize(getCodecContext().frame_size());
        // Drops every extension type present after setInput, so codec setup data of the compressed
        // input does not appear on the PCM output.
        audioStreamBuilder.getExtensionTypes().forEach(audioStreamBuilder::removeExtensionType);

        AudioStream audioStream = audioStreamBuilder.build();
        return audioStream;
    }

    @Override
    MediaBuffer wrapFrame(AVFrame frame) {
        long len = AudioFrames.bytesFor(frame.nb_samples(), getOutput());
        // Planar output gets one buffer per channel; packed output gets one interleaved buffer.
        int numBuffers = getOutput().getAudioInfo().isPlanar() ? frame.channels() : 1;
        final List<ByteBuffer> buffers = FrameConverter.extractBuffers(frame, numBuffers, len);

        MediaBufferBuilder mb = new MediaBufferBuilder().setBuffers(buffers);
        // getBestEffortTime advances the tracker, so it must run exactly once per frame, in decode
        // order.
        mb.setPts(timestamps.getBestEffortTime(frame, getOutput()));
        mb.setDuration(timestamps.getPacketDuration(frame, getOutput()));
        mb.setMediaType(MediaType.AUDIO);
        mb.setMetadata(Stream2.class, getOutput());

        long nbSamples = frame.nb_samples();
        AudioFrameBuilder audioFrameBuilder = new AudioFrameBuilder();

        // A chunk is one sample. For example, packed 16-bit stereo gives 2 * 2 = 4 bytes, while
        // planar gives 2 bytes per plane.
        long numBytes = getOutput().getAudioInfo().getBitWidth() / 8;

        if (!getOutput().getAudioInfo().isPlanar())
            numBytes *= getOutput().getSampleFormat().getNumChannels();

        audioFrameBuilder.setChunkSizes(new long[] { numBytes });
        audioFrameBuilder.setSampleCount(nbSamples);
        mb.setMetadata(ChunkIndex.class, audioFrameBuilder.build());

        // The buffer owns the native frame from here on, and releasing the buffer frees it.
        mb.setFlags(() -> frame.free());
        return mb.create();
    }

    private static FrameTiming newTimestamps() {
        return new PtsTracker();
    }

    @Override
    public void reset() {
        super.reset();
        this.timestamps = newTimestamps();
    }

    @Override
    public void dispose() {
        super.dispose();
    }

    @Override
    public MediaBuffer process(MediaBuffer frame) {
        return super.process(frame);
    }

    @Override
    Stream2 createStream(AVCodecContext codecContext) {
        return buildConfig(codecContext);
    }

    @Override
    public StageResult configure(Stream2 config) {
        return super.configure(config);
    }

}
