/*
 * Wraps an FFmpeg audio encoder as a pipeline filter. configure looks up the encoder named in the
 * EncoderConfig, opens a codec context built from the input stream and derives the output stream
 * description from the opened context. encode then turns each incoming buffer, or the
 * end-of-stream marker, into at most one compressed packet wrapped as a MediaBuffer. The codec
 * context and output stream set by configure are shared by encode, flush, setDelay and dispose, so
 * configure must run first. frameSizeOf stands apart: it opens a short-lived context only to read
 * the encoder's frame size.
 */
package de.lanteno.ffmpeg.pipeline;

import com.google.common.base.Preconditions;

import de.lanteno.ffmpeg.FfmpegAudioEncoder;
import de.lanteno.ffmpeg.FrameConverter;
import de.lanteno.ffmpeg.codec.extradata.ExtraDataSource;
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
import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.av.ChannelLayout;
import de.lanteno.media.av.CodecIds;
import de.lanteno.media.av.CodecSource;
import de.lanteno.media.av.FourCC;
import de.lanteno.media.av.MediaBufferBuilder;
import de.lanteno.media.av.filter.AbstractFilter;
import de.lanteno.media.av.filter.DecodeMode;
import de.lanteno.media.av.filter.DecodeQuality;
import de.lanteno.media.av.filter.DecodeResult;
import de.lanteno.media.av.stream.AudioStreamInfo;
import de.lanteno.media.av.stream.FrameInfo;
import de.lanteno.media.av.stream.StreamInfo;
import de.lanteno.media.av.stream.TimingInfo;
import de.lanteno.media.av.stream.builder.PacketBuilder;
import de.lanteno.media.av.stream.builder.StreamInfoBuilder;
import de.lanteno.media.av.stream.builder.TimingBuilder;
import de.lanteno.media.av.stream.codec.CodecExtraData;
import de.lanteno.media.av.time.AvMetadata;
import de.lanteno.media.av.time.TimeBase;
import de.lanteno.media.av.pipeline.EncoderConfig;
import de.lanteno.media.av.pipeline.flow.FlowControl;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Encodes audio frames.
 *
 */
public class AudioEncoder extends AbstractFilter {

    /**
     * Output description built in configure; encode attaches it to every packet and uses its time
     * base for pts and dts.
     */
    private AudioStreamInfo outputStream;
    private AVCodecContext codecContext;
    private Logger logger = LoggerFactory.getLogger(this.getClass().getName());

    /**
     * True until the first packet is emitted, so the encoder delay is attached to that packet
     * only.
     */
    private AtomicBoolean firstPacket = new AtomicBoolean(true);

    /**
     * Opens a throwaway context with the stream's parameters, reads the frame size the encoder
     * settled on, then frees the context; an unknown encoder name raises IllegalArgumentException.
     */
    public static int frameSizeOf(AudioStreamInfo streamInfo, String encoderName) {
        Preconditions.checkNotNull(streamInfo);
        Preconditions.checkNotNull(encoderName);
        AVCodec codec = AVCodec.find_encoder_by_name(encoderName);

        if(codec == null) {
            throw new IllegalArgumentException("Unknown encoder " + encoderName);
        }

        final AVCodecContext codecContext = createContext(streamInfo, codec);
        codecContext.open(codec, null);
        int frameSize = codecContext.frame_size();
        codecContext.free();

        return frameSize;
    }

    @Override
    public DecodeResult configure(StreamInfo inputStreamInfo) {
        AudioStreamInfo inputStream = (AudioStreamInfo) inputStreamInfo;

        // The encoder must be an FfmpegAudioEncoder; its codec name selects the FFmpeg encoder,
        // and the same object is later read as a CodecSource.
        final EncoderConfig encCfg = (EncoderConfig) getConfig().get();
        String codecName = ((FfmpegAudioEncoder) encCfg.getEncoder().get()).getCodec().getName();
        AVCodec codec = AVCodec.find_encoder_by_name(codecName);

        if(codec == null) {
            throw new IllegalArgumentException("Unknown encoder " + codecName);
        }

        codecContext = createContext(inputStream, codec);
        // Allocates a one-slot holder for a dictionary pointer and fills it from the configured
        // options so they can be passed to open.
        PPointer<AVDictionary> optsPtr = PPointer.allocate(1L, AVDictionary.class);
        AVDictionary.setFromMap(optsPtr, (Map) encCfg.getOptions().get());

        try {
            // When open returns, the dictionary holds only the options the codec did not consume,
            // which the debug block logs.
            codecContext.open(codec, optsPtr);

            if(logger.isDebugEnabled()) {
                Map<String, String> leftOverOpts = AVDictionary.avDictToMap(optsPtr);
                if(!leftOverOpts.isEmpty()) {
                    logger.debug("options not used by codec: {}", leftOverOpts);
                }
                logger.debug("timebase: {}", codecContext.time_base().toRational());
                logger.debug("bit_rate: {}", codecContext.bit_rate());
                logger.debug("sample_rate: {}", codecContext.sample_rate());
                logger.debug("flags: {}", codecContext.flags());
                logger.debug("flags2: {}", codecContext.flags2());
                logger.debug("workaround_bugs: {}", codecContext.workaround_bugs());
            }
        } finally {
            // Runs even if open throws: frees the dictionary contents first and then the holder
            // that points to them.
            AVDictionary.safeFree(optsPtr);
            STDLib.freePointer(optsPtr);
        }

        StreamInfoBuilder streamInfoBuilder = new StreamInfoBuilder();
        final CodecSource codecSrc = (CodecSource) encCfg.getEncoder().get();
        CodecIds swType = codecSrc.getCodecId();

        // Block-aligned codec ids get a CodecExtraData that also carries block align and bit rate;
        // other codecs only pass on the raw extradata bytes when the encoder produced any, and
        // otherwise any inherited ExtraDataSource is dropped.
        if(swType != null && (swType.equals(CodecIds.BLOCK_ALIGNED)
                || swType.equals(CodecIds.BLOCK_ALIGNED_EX))) {
            CodecExtraData codecExtraData = extractParams(codecContext);
            streamInfoBuilder.extra(CodecExtraData.class, codecExtraData);
        } else if (codecContext.extradata() != null) {
            final int extraDataSize = codecContext.extradata_size();
            // The bytes are read into a Java array, so the ExtraDataSource lambda below wraps that
            // array rather than the codec context's memory.
            final byte[] extraData = codecContext.extradata().read(
                    new byte[extraDataSize]);

            ExtraDataSource source = () -> ByteBuffer.wrap(extraData);
            streamInfoBuilder.extra(ExtraDataSource.class, source);
        } else {
            streamInfoBuilder.removeExtra(ExtraDataSource.class);
        }

        // Starts from the input description and then overrides codec id, FourCC, frame size, bit
        // rate and time base with values from the opened context.
        streamInfoBuilder.from(inputStream);
        streamInfoBuilder.codecId(swType);
        streamInfoBuilder.fourCC((FourCC)null);
        streamInfoBuilder.frameSize(codecContext.frame_size());
        streamInfoBuilder.bitRate((long) codecContext.bit_rate());
        streamInfoBuilder.timebase(
                TimeBase.fromRational(codecContext.time_base().toRational()));

        outputStream = streamInfoBuilder.build();

        // An encoder with AV_CODEC_CAP_DELAY buffers input and emits packets later, so it is
        // reported with DELAY quality and needs draining at end of stream.
        boolean laze = ((codec.capabilities() & AVCodecLib.AV_CODEC_CAP_DELAY)
                == AVCodecLib.AV_CODEC_CAP_DELAY);
        DecodeQuality quality = laze? DecodeQuality.DELAY : DecodeQuality.STANDARD;

        return DecodeResult.of(outputStream, DecodeMode.APPLY, quality);
    }

    /**
     * Copies extradata and reads block align and bit rate from the opened context into one holder
     * object.
     */
    private static CodecExtraData extractParams(AVCodecContext codecContext) {
        final int extraDataSize = codecContext.extradata_size();
        final ByteBuffer data = ByteBuffer.wrap(codecContext.extradata().read(
                new byte[extraDataSize]));
        final int blockAlign = codecContext.block_align();
        final int bitRate = codecContext.bit_rate();

        return new VideoStreamHolder(extraDataSize, data, blockAlign, bitRate);
    }

    @Override
    public void flush() {
        // The null checks here and in dispose make both calls harmless before configure has run.
        if(codecContext != null) {
            codecContext.flush_buffers();
        }
    }

    @Override
    public void dispose() {
        if(codecContext != null) {
            codecContext.free();
        }
    }

    @Override
    public MediaBuffer encode(MediaBuffer original) {
        // end of stream: pass null to drain the encoder
        if(FlowControl.isEndOfStream(original)) {
            // A null frame tells the encoder to emit packets it is still holding.
            original = null;
        }

        final AVPacket packet = AVPacket.allocAndInit();
        // May yield no frame; the frees below check for null before releasing it.
        final AVFrame frame = FrameConverter.toFrame(original);

        // True only when the encoder produced a packet; otherwise both native objects are freed at
        // once and null is returned.
        if(codecContext.encode_audio2(packet, frame)) {
            final Pointer data = packet.data();
            final int size = packet.size();
            Preconditions.checkNotNull(data, "null packet data for stream "
                    + packet.stream_index());

            final MediaBufferBuilder builder = new MediaBufferBuilder();
            final ByteBuffer buf = data.asByteBuffer(size);
            builder.data(buf);

            final PacketBuilder packetBuilder = new PacketBuilder();

            // AV_NOPTS_VALUE marks a missing timestamp, in which case the pts or dts is simply
            // left unset on the builder.
            if(packet.pts() != AVUtilLib.AV_NOPTS_VALUE) {
                packetBuilder.pts(AvMetadata.of(
                        packet.pts(), outputStream.getTimebase()));
            }

            if(packet.dts() != AVUtilLib.AV_NOPTS_VALUE) {
                packetBuilder.dts(AvMetadata.of(
                        packet.dts(), outputStream.getTimebase()));
            }

            final FrameInfo finfo = packetBuilder.build();

            builder.attach(StreamInfo.class, outputStream);
            builder.mediaType(outputStream.getMediaType());
            builder.dts(finfo.getDts());
            builder.attach(FrameInfo.class, finfo);

            final TimingBuilder timingCtx = new TimingBuilder();
            // For compressed codecs the whole packet counts as one sample, giving a sample size
            // equal to the packet size and a count of 1.
            long sample = size;

            // only for "raw" audio codecs
            if(outputStream.getSampleType().isRaw()) {
                // For raw codecs the sample size is bytes per sample, multiplied by the channel
                // count when samples are interleaved; 16-bit interleaved stereo gives 2 × 2 = 4,
                // so a 4096-byte packet counts 1024 samples.
                sample = outputStream.getSampleType().getBitsPerSample() / 8;

                if(!outputStream.getSampleFormat().isPlanar()) {
                    sample *= outputStream.getChannelLayout().getChannelCount();
                }
            }

            timingCtx.sampleSizes(new long[] { sample });
            timingCtx.sampleCount(size / sample);

            // getAndSet makes this true for exactly one call, even when called from several
            // threads.
            if(firstPacket.getAndSet(false)) {
                setDelay(timingCtx);
            }

            builder.attach(TimingInfo.class,
                    timingCtx.build());

            // Packet and frame stay allocated until the returned buffer is released, since the
            // buffer's data comes from the packet's memory.
            builder.onRelease(() -> {
                packet.free();

                if(frame != null) {
                    frame.free();
                }
            });

            return builder.build();
        } else {
            packet.free();

            if(frame != null) {
                frame.free();
            }
        }

        return null;
    }

    /**
     * Converts the encoder's delay, counted in samples, into time at the output sample rate; a
     * delay of zero or less adds nothing.
     */
    private void setDelay(TimingBuilder ctx) {
        final int delay = codecContext.delay();

        if(delay > 0) {
            ctx.delay(AvMetadata.fromSamples(
                    delay, outputStream.getSampleRate()));
        }
    }

    /**
     * Fills a new context from the input stream: rate, frame size, channel count and mask, sample
     * format and time base.
     */
    private static AVCodecContext createContext(AudioStreamInfo inputStream,
            AVCodec codec) {
        Preconditions.checkNotNull(inputStream);
        Preconditions.checkNotNull(codec);
        AVSampleFormat sampleFmtOut = AVSampleFormat.fromSampleFormat(
                inputStream.getSampleFormat());

        AVCodecContext codecContext = AVCodecContext.alloc(codec);
        codecContext.codec_id(codec.id());
        codecContext.sample_rate(inputStream.getSampleRate());
        codecContext.frame_size(inputStream.getFrameSize());
        codecContext.channels(inputStream.getChannelLayout().getChannelCount());
        codecContext.channel_layout(ChannelLayout.toMask(inputStream.getChannelLayout()));
        codecContext.sample_fmt(sampleFmtOut);

        // The native rational is only needed while copying it into the context, so it is freed in
        // a finally block even if that copy fails.
        AVRational timebase = AVRational.createFromRational(
                inputStream.getTimebase().toRational());

        try {
            codecContext.time_base(timebase);
        } finally {
            STDLib.free(timebase);
        }

        // Experimental compliance lets encoders FFmpeg marks as experimental be opened.
        codecContext.strict_std_compliance(
                AVCodecContext.FF_COMPLIANCE_EXPERIMENTAL);
        // The global-header flag makes the encoder place its headers in extradata, which configure
        // then exposes on the output stream.
        codecContext.flags(codecContext.flags()
                | AVCodecContext.AV_CODEC_FLAG_GLOBAL_HEADER);
        return codecContext;
    }}
