/*
 * Opens an FFmpeg audio encoder named by the encoder config and encodes PCM MediaBuffers into
 * compressed packets. configure builds the context from the input AudioStream, opens it with the
 * configured options and records the output stream description in config. It also picks DELAY
 * delivery for encoders that buffer input. process needs codecContext and config, so configure
 * must run first. needsDelayInfo makes the encoder's start delay go onto the first packet produced
 * only. frameSizeForEncoder opens a short-lived context the same way to report an encoder's frame
 * size.
 */
package de.lanteno.ffmpeg.pipeline;

import com.google.common.base.Preconditions;

import de.lanteno.ffmpeg.CodecSource;
import de.lanteno.ffmpeg.FrameConverter;
import de.lanteno.ffmpeg.sidedata.DataProvider;
import de.lanteno.ffmpeg.jni.avcodec.AVCodec;
import de.lanteno.ffmpeg.jni.avcodec.AVCodecContext;
import de.lanteno.ffmpeg.jni.avcodec.AVCodecLib;
import de.lanteno.ffmpeg.jni.avcodec.AVPacket;
import de.lanteno.ffmpeg.jni.avutil.AVDictionary;
import de.lanteno.ffmpeg.jni.avutil.AVFrame;
import de.lanteno.ffmpeg.jni.avutil.AVRational;
import de.lanteno.ffmpeg.jni.avutil.AVSampleFormat;
import de.lanteno.ffmpeg.jni.avutil.AVUtilLib;
import de.lanteno.jni.PPointer;
import de.lanteno.jni.Pointer;
import de.lanteno.jni.STDLib;
import de.lanteno.media.codec.ChannelLayout;
import de.lanteno.media.av.Codec2;
import de.lanteno.media.av.MediaFormat;
import de.lanteno.media.av.FourCC;
import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.av.MediaBufferBuilder;
import de.lanteno.media.av.filter.EncoderConfigFilter;
import de.lanteno.media.av.filter.FrameFilter;
import de.lanteno.media.av.filter.StageResult;
import de.lanteno.media.av.pipeline.EncoderConfig;
import de.lanteno.media.av.pipeline.flowcontrol.FlowControl;
import de.lanteno.media.av.streams.AudioStream;
import de.lanteno.media.av.streams.ChunkIndex;
import de.lanteno.media.av.streams.Sample;
import de.lanteno.media.av.streams.Stream2;
import de.lanteno.media.av.container.impl.AudioFrameBuilder;
import de.lanteno.media.av.container.impl.AudioStreamBuilder;
import de.lanteno.media.av.container.impl.PacketBuilder;
import de.lanteno.media.av.stream.properties.WaveFormatData;
import de.lanteno.media.av.time.TimeBase;
import de.lanteno.media.av.time.TimeValue;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AudioEncoder extends EncoderConfigFilter {

    private AudioStream config;
    private AVCodecContext codecContext;

    private Logger logger = LoggerFactory.getLogger(getClass().getName());

    /**
     * True until the first packet is emitted. getAndSet makes the delay attach exactly once.
     */
    private AtomicBoolean needsDelayInfo = new AtomicBoolean(true);

    /**
     * Builds the same context as configure but opens it with no options, reads frame_size after
     * opening and frees the context. A null argument fails in checkNotNull, and an unknown name
     * throws IllegalArgumentException.
     */
    public static int frameSizeForEncoder(AudioStream audioStream, String encoderName) {
        Preconditions.checkNotNull(audioStream);
        Preconditions.checkNotNull(encoderName);

        AVCodec codec = AVCodec.find_encoder_by_name(encoderName);

        if (null == codec) {
            throw new IllegalArgumentException("Unknown encoder " + encoderName);
        }

        AVCodecContext codecContext = createContext(audioStream, codec);
        codecContext.open(codec, null);
        int frameSize = codecContext.frame_size();
        codecContext.free();
        return frameSize;
    }

    @Override
    public StageResult configure(Stream2 mediaStream) {
        AudioStream audioStream = (AudioStream) mediaStream;

        EncoderConfig builtEncoderConfig = getEncoderConfig().getValue();
        // The codec source must be a CodecSource, or this cast throws ClassCastException.
        String codecName = ((CodecSource) builtEncoderConfig.getCodec().getValue()).getFfmpegCodec().getName();

        AVCodec codec = AVCodec.find_encoder_by_name(codecName);

        if (null == codec) {
            throw new IllegalArgumentException("Unknown encoder " + codecName);
        }
        codecContext = createContext(audioStream, codec);

        // The option map is copied into a native dictionary. open takes out the entries the codec
        // uses, which is why whatever is left counts as unused. The finally block frees the
        // dictionary even if open throws.
        PPointer dict = PPointer.allocate(1, AVDictionary.class);
        AVDictionary.setFromMap(dict, builtEncoderConfig.getOptions().getValue());
        try {
            codecContext.open(codec, dict);

            if (logger.isDebugEnabled()) {
                Map<String, String> remainingOptions = AVDictionary.avDictToMap(dict.getPointer());

                if (!remainingOptions.isEmpty()) {
                    logger.debug("options not used by codec: {}", remainingOptions);
                }

                logger.debug("timebase: {}", codecContext.time_base().toRational());
                logger.debug("bit_rate: {}", codecContext.bit_rate());
                logger.debug("sample_rate: {}", codecContext.sample_rate());
                logger.debug("flags: {}", codecContext.flags());
                logger.debug("flags2: {}", codecContext.flags2());
                logger.debug("workaround_bugs: {}", codecContext.workaround_bugs());
            }
        }
        finally {
            AVDictionary.safeFree(dict);
            STDLib.release(dict);
        }

        AudioStreamBuilder audioStreamBuilder = new AudioStreamBuilder();
        Codec2 codecId = builtEncoderConfig.getCodec().getValue().getCodec();
        // WMA 1 and 2 need block_align and bit_rate alongside the extradata, so all three travel
        // together as WaveFormatData, the form the decoder and the muxer read.
        if (codecId != null && (codecId.equals(Codec2.WMA1) || codecId.equals(Codec2.WMA2))) {
            WaveFormatData extraData = extractExtraData(codecContext);
            audioStreamBuilder.addExtensionType(WaveFormatData.class, extraData);
        } else if (codecContext.extradata() != null) {
            int extradataSize = codecContext.extradata_size();
            byte[] extraData = codecContext.extradata().getBytes2(new byte[extradataSize]);
            DataProvider dataProvider = () -> ByteBuffer.wrap(extraData);
            audioStreamBuilder.addExtensionType(DataProvider.class, dataProvider);
        } else {
            audioStreamBuilder.removeExtensionType(DataProvider.class);
        }

        // Input properties come in next; codec, FourCC, frame size, bit rate and time base are
        // then set from the opened encoder.
        audioStreamBuilder.fromAudioStream(audioStream);
        audioStreamBuilder.setCodec(codecId);
        // Clears the input's FourCC so it does not describe the encoded output.
        audioStreamBuilder.setFourCC((FourCC) null);
        audioStreamBuilder.setNumFramesPerPacket(codecContext.frame_size());
        audioStreamBuilder.setBitRate(codecContext.bit_rate());
        // Uses the time base as the opened context reports it. Packet pts and dts in process are
        // read in this base.
        audioStreamBuilder.setTimeBase(TimeBase.of(codecContext.time_base().toRational()));

        config = audioStreamBuilder.buildAudioStream();

        // Encoders with AV_CODEC_CAP_DELAY may hold frames back and emit packets later, so the
        // stage runs in DELAY mode. All others run STANDARD.
        FrameFilter.Delivery stageMode = (codec.capabilities() & AVCodecLib.AV_CODEC_CAP_DELAY) == AVCodecLib.AV_CODEC_CAP_DELAY ?
                FrameFilter.Delivery.DELAY : FrameFilter.Delivery.STANDARD;

        return StageResult.of(config, FrameFilter.Action.APPLY, stageMode);
    }

    /**
     * Copies extradata into a heap buffer and pairs it with block_align and bit_rate as the opened
     * context reports them.
     */
    private static WaveFormatData extractExtraData(AVCodecContext codecContext) {
        int extradataSize = codecContext.extradata_size();
        ByteBuffer extradata = ByteBuffer.wrap(codecContext.extradata().getBytes2(new byte[extradataSize]));
        int blockAlign = codecContext.block_align();
        int bitRate = codecContext.bit_rate();
        return new WaveFormatData(extradata, blockAlign, bitRate);
    }

    @Override
    public void reset() {
        // Only flushes buffered data. The context, config and needsDelayInfo stay as they are.
        if (codecContext != null) {
            codecContext.flush_buffers();
        }
    }

    @Override
    public void dispose() {
        if (codecContext != null) {
            codecContext.free();
        }
    }

    @Override
    public MediaBuffer process(MediaBuffer frame) {

        // An end-of-stream marker carries no samples, so it becomes null before conversion. The
        // avFrame null checks below cover this case.
        if (FlowControl.isEos(frame)) {
            frame = null;
        }

        AVPacket packet = AVPacket.allocAndInit();
        AVFrame avFrame = FrameConverter.toAVFrame(frame);

        // When no packet comes out, both native objects are freed at once and null is returned.
        if (codecContext.encode_audio2(packet, avFrame)) {
            Pointer data = packet.data();
            int size = packet.size();
            Preconditions.checkNotNull(data, "null packet data for stream " + packet.stream_index());

            MediaBufferBuilder mediaBufferBuilder = new MediaBufferBuilder();
            // The output buffer views the packet's native memory. That is why the packet is freed
            // only in the release callback below.
            mediaBufferBuilder.setBuffers(data.asByteBuffer(size));

            PacketBuilder packetBuilder = new PacketBuilder();
            // pts and dts are set only when the encoder supplied them, in the output stream's time
            // base.
            if (packet.pts() != AVUtilLib.noPtsValue)
                packetBuilder.setPts(TimeValue.of(packet.pts(), config.getTimeBase()));
            if (packet.dts() != AVUtilLib.noPtsValue)
                packetBuilder.setDts(TimeValue.of(packet.dts(), config.getTimeBase()));

            Sample sampleInfo = packetBuilder.build();

            mediaBufferBuilder.setMetadata(Stream2.class, config);
            mediaBufferBuilder.setMediaType(config.getMediaType());
            mediaBufferBuilder.setPts(sampleInfo.getPresentationTime());
            mediaBufferBuilder.setMetadata(Sample.class, sampleInfo);

            AudioFrameBuilder audioFrameBuilder = new AudioFrameBuilder();
            // A compressed packet counts as one chunk of its full size. For PCM the chunk is one
            // sample, so with 16-bit stereo interleaved a 4096-byte packet gives chunkSize 4 and
            // 1024 samples.
            long chunkSize = size;

            if (config.getStreamCodec().isPcm()) {
                chunkSize = config.getStreamCodec().getBitDepth() / 8;

                if (!config.getSampleFormat().isPlanar())
                    chunkSize *= config.getChannelLayout().getChannelCount();
            }
            audioFrameBuilder.setSampleSizes(new long[] { chunkSize });
            audioFrameBuilder.setNumSamples(size / chunkSize);

            // Only the first emitted packet carries the encoder delay.
            if (needsDelayInfo.getAndSet(false)) {
                addDelay(audioFrameBuilder);
            }

            mediaBufferBuilder.setMetadata(ChunkIndex.class, audioFrameBuilder.build());

            // Releasing the buffer frees the packet, and the input frame when there was one.
            mediaBufferBuilder.setFlags(() -> {
                packet.free();
                if (avFrame != null) {
                    avFrame.free();
                }
            });

            return mediaBufferBuilder.create();
        }
        else {
            packet.free();
            if (avFrame != null) {
                avFrame.free();
            }
            return null;
        }
    }

    /**
     * Attaches the encoder's start delay, measured against the stream's getSampleRate(). A delay
     * of zero adds nothing.
     */
    private void addDelay(AudioFrameBuilder audioFrameBuilder) {
        // delay counts samples. Example: 1024 at 44100 Hz trims 1024/44100 s, about 23 ms.
        int delay = codecContext.delay();
        if (delay > 0) {
            audioFrameBuilder.setTrimDuration(TimeValue.of(delay, TimeBase.of(1, config.getSampleRate())));
        }
    }

    ///////////////////////// internal  ///////////////////////////////

    private static AVCodecContext createContext(AudioStream audioStream, AVCodec codec) {

        Preconditions.checkNotNull(audioStream);
        Preconditions.checkNotNull(codec);

        AVSampleFormat sampleFormat = AVSampleFormat.fromSampleFormat(audioStream.getSampleFormat());

        AVCodecContext codecContext = AVCodecContext.alloc(codec);

        codecContext.codec_id(codec.id());

        codecContext.sample_rate(audioStream.getSampleRate());
        // Seeds frame_size from the input. frameSizeForEncoder reads it back after open, which is
        // the value the encoder settled on.
        codecContext.frame_size(audioStream.getNumFramesPerPacket());
        codecContext.ch_layout().fromAudioChannelLayout(MediaFormat.fromId(ChannelLayout.toMask(audioStream.getChannelLayout())));
        codecContext.sample_fmt(sampleFormat);
        // The native rational is freed in finally whether or not setting the time base succeeds.
        AVRational avRational = AVRational.createFromRational(audioStream.getTimeBase().toIntRational());
        try {
            codecContext.time_base(avRational);
        }
        finally  {
            STDLib.freeStruct(avRational);
        }

        // Lets encoders marked experimental in FFmpeg open.
        codecContext.strict_std_compliance(AVCodecContext.FF_COMPLIANCE_EXPERIMENTAL);

        int codecFlags = codecContext.flags();
        // GLOBAL_HEADER makes FFmpeg put codec headers in extradata, which configure then
        // publishes with the stream.
        codecFlags |= AVCodecContext.AV_CODEC_FLAG_GLOBAL_HEADER;
        codecContext.flags(codecFlags);

        return codecContext;
    }

}
