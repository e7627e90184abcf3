/*
 * Sets up an FFmpeg audio decoder for an input AudioStream and turns its decoded frames into PCM
 * MediaBuffers. createCodecContext copies the input's channel layout, sample rate, bits per sample
 * and packet time base into a new context, then attaches codec setup data chosen by FourCC or
 * codec. Once the context exists, createStream calls buildConfig, which reads it through
 * getCodecContext() to describe the PCM output. wrapFrame then packs each decoded AVFrame with
 * timing from a shared FrameTiming tracker and a per-sample chunk index. reset swaps in a new
 * tracker so timing starts over.
 */
package de.lanteno.ffmpeg.pipeline;

import de.lanteno.ffmpeg.FrameConverter;
import de.lanteno.ffmpeg.sidedata.DataProvider;
import de.lanteno.ffmpeg.jni.NativeBufferUtils;
import de.lanteno.ffmpeg.jni.avcodec.AVCodec;
import de.lanteno.ffmpeg.jni.avcodec.AVCodecContext;
import de.lanteno.ffmpeg.jni.avutil.AVFrame;
import de.lanteno.ffmpeg.pipeline.timing.FrameTiming;
import de.lanteno.media.codec.ChannelLayout;
import de.lanteno.media.av.ChannelLayoutSet;
import de.lanteno.media.av.ChannelLayouts;
import de.lanteno.media.av.Codec2;
import de.lanteno.media.av.FourCC;
import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.av.MediaBufferBuilder;
import de.lanteno.media.av.MediaFormat;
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
import de.lanteno.media.av.stream.properties.AudioConfigData;
import de.lanteno.media.av.stream.properties.AudioExtradata;
import de.lanteno.media.av.stream.properties.WaveFormatData;

import java.nio.ByteBuffer;
import java.util.List;

public class AudioDecoder extends FFmpegDecoder<AudioStream> {

    /**
     * Running timestamp state carried from frame to frame. It is replaced on reset, never cleared
     * per frame.
     */
    private FrameTiming timestamps = newTimestamps();

    @Override
    AVCodecContext createCodecContext(AVCodec codec) {
        AVCodecContext codecContext = AVCodecContext.alloc(codec);
        // autodetect encoder bugs
        codecContext.workaround_bugs(1);
        // guess motion vectors and deblock
        codecContext.error_concealment(3);
        // Frames are always reference-counted, so a decoded frame stays valid past the next
        // decode call. wrapFrame hands it to the buffer's handle, which frees it.
        // A layout without a known mask is passed on by its channel count alone.
        MediaFormat inLayout = MediaFormat.fromId(ChannelLayout.toMask(getInput().getChannelLayout()));
        codecContext.ch_layout().fromAudioChannelLayout(inLayout != null ? inLayout : ChannelLayoutSet.ofDiscrete(getInput().getChannelLayout().getChannelCount()));
        codecContext.sample_rate(getInput().getSampleRate());
        codecContext.bits_per_coded_sample(getInput().getBitsPerSample());

        // Example: a 1/48000 time base gives num 1 and den 48000. Both longs are narrowed to int
        // here.
        codecContext.pkt_timebase().den((int) getInput().getTimeBase().getDenominator());
        codecContext.pkt_timebase().num((int) getInput().getTimeBase().getNumerator());

        // The FourCC is tested before the codec id, so any mp4a stream takes its setup data from
        // AudioExtradata whatever its codec.
        FourCC origin = getInput().getFourCC();

        // A missing AudioExtradata leaves extradata unset rather than failing.
        if (FourCC.of("mp4a").equals(origin)) {
            AudioExtradata mp4aConfig = getInput().unwrap(AudioExtradata.class);
            if (mp4aConfig != null) {
                codecContext.extradata(NativeBufferUtils.copyToNative(mp4aConfig.getData()));
                // The size given to the context is the Java buffer's limit().
                codecContext.extradata_size(mp4aConfig.getData().limit());
            }
        } else if (getInput().getStreamCodec().equals(Codec2.ALAC)) {
            AudioConfigData extraData = getInput().unwrap(AudioConfigData.class);
            if (extraData != null) {
                codecContext.extradata(NativeBufferUtils.copyToNative(extraData.getData()));
                codecContext.extradata_size(extraData.getData().limit());
            }
        } else if (getInput().getStreamCodec().equals(Codec2.WMA1) ||
                getInput().getStreamCodec().equals(Codec2.WMA2) ||
                getInput().getStreamCodec().equals(Codec2.WMA_PRO)) {
            // WMA is the only branch that fails when its data is missing, with an
            // IllegalArgumentException. Bit rate and block alignment are needed here as well as
            // extradata.
            WaveFormatData packetData = getInput().unwrap(WaveFormatData.class);
            if (packetData == null) {
                throw new IllegalArgumentException("wma2 config data missing");
            }
            codecContext.bit_rate((int) packetData.getBitRate());
            codecContext.block_align(packetData.getBlockAlign());
            codecContext.extradata(NativeBufferUtils.copyToNative(packetData.getExtraData()));
            codecContext.extradata_size(packetData.getExtraData().limit());
        } else {
            // Any other codec falls back to generic setup data if the stream carries any, with a
            // warning.
            DataProvider dataProvider = getInput().unwrap(DataProvider.class);
            if (dataProvider != null) {
                logger.warn("using unknown audio extradata");
                codecContext.extradata(NativeBufferUtils.copyToNative(dataProvider.getData()));
                codecContext.extradata_size(dataProvider.getData().limit());
            }
        }

        return codecContext;
    }

    AudioStream buildConfig(AVCodecContext codecContext) {
        // The format the opened context reports wins. When it has no SampleFormat mapping (null),
        // the input's format is used.
        SampleFormat audioInfo = getCodecContext().sample_fmt().toSampleFormat();

        if (audioInfo == null)
            audioInfo = getInput().getSampleFormat();

        if (logger.isTraceEnabled()) {
            logger.trace("Processing audio with channel layout {}",
                    Long.toBinaryString(getCodecContext().ch_layout().mask()));
        }
        // Layout from the context's mask first. If the mask maps to nothing, the input's layout is
        // used, and only when that is null is one built from the context's channel count.
        ChannelLayout channelLayout = ChannelLayout.fromMask(getCodecContext().ch_layout().mask());
        if (null == channelLayout) {
            int numChannels = getCodecContext().ch_layout().nb_channels();
            logger.debug("No channel layout specified. Falling back on num channels {}",numChannels);
            if (getInput().getChannelLayout() != null) {
                channelLayout = getInput().getChannelLayout();
            } else {
                channelLayout = ChannelLayouts.ofChannelCount(numChannels);
            }
        }

        AudioStreamBuilder audioStreamBuilder = new AudioStreamBuilder();

        // Copies the input's properties first, so the setters below override them.
        audioStreamBuilder.fromAudioStream(getInput());

        StreamCodec streamCodec;
        // PCM width follows the sample format, and planar or interleaved makes no difference.
        // Example: FLOAT_P and SIGNED_32_BIT both give PCM_32. Any other format, such as a 64-bit
        // one, throws IllegalStateException.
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

        audioStreamBuilder.setCodec(streamCodec);
        audioStreamBuilder.setSampleFormat(audioInfo);

        audioStreamBuilder.setChannelLayout(channelLayout);

        // The decoder's frame_size becomes the output's frames per packet.
        audioStreamBuilder.setNumFramesPerPacket(getCodecContext().frame_size());
        // Drops every extension type present after fromAudioStream, so codec setup data of the compressed
        // input does not appear on the PCM output.
        List<Class<?>> extensionTypes = audioStreamBuilder.getExtensionTypes();
        extensionTypes.forEach(audioStreamBuilder::removeExtensionType);

        return audioStreamBuilder.buildAudioStream();
    }

    @Override
    MediaBuffer wrapFrame(AVFrame frame) {
        // Byte count for nb_samples samples in the output format, split over the buffers below.
        long len = AudioFrames.bytesFor(frame.nb_samples(), getOutput());
        // Planar output gets one buffer per channel, interleaved output a single one. Example:
        // stereo FLOAT_P gives two buffers.
        int numBuffers = getOutput().getSampleFormat().isPlanar() ? frame.ch_layout().nb_channels() : 1;
        final List<ByteBuffer> buffers = FrameConverter.toByteBuffers(frame, numBuffers, len);

        MediaBufferBuilder mb = new MediaBufferBuilder().setBuffers(buffers);
        // getBestEffortTime advances the tracker. getPacketDuration only reads the frame, so the
        // two calls can't double-count.
        mb.setPts(timestamps.getBestEffortTime(frame, getOutput()));
        mb.setDuration(timestamps.getPacketDuration(frame, getOutput()));
        mb.setMediaType(MediaType.AUDIO);
        mb.setMetadata(Stream2.class, getOutput());

        long nbSamples = frame.nb_samples();
        AudioFrameBuilder audioFrameBuilder = new AudioFrameBuilder();

        // Bytes per sample entry: bit width / 8, times the channel count when interleaved.
        // Example: 16-bit stereo gives 4 bytes interleaved and 2 bytes planar.
        long numBytes = getOutput().getSampleFormat().getBitWidth() / 8;

        if (!getOutput().getSampleFormat().isPlanar())
            numBytes *= getOutput().getChannelLayout().getChannelCount();

        audioFrameBuilder.setSampleSizes(new long[] { numBytes });
        audioFrameBuilder.setNumSamples(nbSamples);
        mb.setMetadata(ChunkIndex.class, audioFrameBuilder.build());

        mb.setFlags(() -> frame.free());
        return mb.create();
    }

    private static FrameTiming newTimestamps() {
        return new PtsTracker();
    }

    @Override
    public void reset() {
        super.reset();
        // A fresh tracker makes the first frame after a reset re-seed the time from its own
        // timestamp.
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
    AudioStream createStream(AVCodecContext codecContext) {
        return buildConfig(codecContext);
    }

    @Override
    public StageResult configure(Stream2 config) {
        return super.configure(config);
    }

}
