/*
 * Encodes raw audio frames into packets through an FFmpeg codec context, and describes the encoded
 * stream for later stages. The base encoder drives the hooks. createContext builds an unopened
 * context from the input AudioParams. createStream turns the context's settings into output
 * params. toFrame and toBuffer convert between pipeline buffers and native frames and packets.
 * Output params carry either a block-align view or an extradata supplier, depending on the
 * configured codec kind. Each output buffer gets packet times and sample timing. The codec delay
 * is attached only to the first buffer this instance produces, tracked by a shared flag.
 */
package de.lanteno.ffmpeg.pipeline;

import com.google.common.base.Preconditions;

import de.lanteno.ffmpeg.BufferFrames;
import de.lanteno.ffmpeg.codec.extradata.ByteBufferSupplier;
import de.lanteno.ffmpeg.jni.avcodec.AVCodec;
import de.lanteno.ffmpeg.jni.avcodec.AVCodecContext;
import de.lanteno.ffmpeg.jni.avcodec.AVPacket;
import de.lanteno.ffmpeg.jni.avutil.AVFrame;
import de.lanteno.ffmpeg.jni.avutil.AVRational;
import de.lanteno.ffmpeg.jni.avutil.AVSampleFormat;
import de.lanteno.ffmpeg.jni.avutil.AVUtilLib;
import de.lanteno.jni.STDLib;
import de.lanteno.media.av.Buffer;
import de.lanteno.media.av.BufferBuilder;
import de.lanteno.media.av.CodecKind;
import de.lanteno.media.av.EncoderSpec;
import de.lanteno.media.av.StreamInfo;
import de.lanteno.media.av.params.AudioParams;
import de.lanteno.media.av.params.MediaParams;
import de.lanteno.media.av.params.PacketTimes;
import de.lanteno.media.av.params.SampleTiming;
import de.lanteno.media.av.params.builder.CodecParamsBuilder;
import de.lanteno.media.av.params.builder.PacketTimesBuilder;
import de.lanteno.media.av.params.builder.SampleTimingBuilder;
import de.lanteno.media.av.params.view.CodecParamsView;
import de.lanteno.media.av.pipeline.PipelineConfig;
import de.lanteno.media.av.processing.FilterResult;
import de.lanteno.media.av.time.MediaValue;
import de.lanteno.media.av.time.TimeBase;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AudioEncoderStage extends AbstractEncoder {

    private Logger log = LoggerFactory.getLogger(getClass().getName());
    /**
     * Starts true and is cleared by the first buildSampleTiming call, so the encoder delay is
     * reported once per stage instance rather than once per packet.
     */
    private AtomicBoolean firstFrame = new AtomicBoolean(true);

    @Override @Nonnull
    AVCodecContext createContext(@Nonnull AVCodec avCodec) {
        // The input params must be AudioParams; the cast fails for any other media.
        return openCodecContext((AudioParams) getInput(), avCodec);
    }

    @Nonnull
    AudioParams buildParams(@Nonnull AVCodecContext ac) {

        AudioParams input = (AudioParams)getInput();
        var config = (PipelineConfig)getConfigProp().get();

        var b = new CodecParamsBuilder();

        // Block-aligned kinds need extradata together with block alignment and bit rate, so they
        // get a CodecParamsView. Every other kind, including a null kind, gets only raw extradata,
        // and only when the context has some.
        var codecKind = ((EncoderSpec) config.getEncoderProp().get()).getCodecKind();
        if (codecKind != null && (codecKind.equals(CodecKind.BLOCK_ALIGNED) || codecKind.equals(CodecKind.BLOCK_ALIGNED_EXTENDED))) {

            var codecParamsView = createExtraDataParams(ac);
            b.attribute(CodecParamsView.class, codecParamsView);

        } else {
            if (ac.extradata() != null) {
                int len = ac.extradata_size();
                // Reads extradata_size bytes into a Java array once; the supplier wraps that same
                // array on every call.
                final var bytes = ac.extradata().read(new byte[len]);
                b.attribute(ByteBufferSupplier.class, () -> {
                    return ByteBuffer.wrap(bytes);
                });
            } else {
                b.clearAttribute(ByteBufferSupplier.class);
            }
        }

        b.from(input);
        b.codecKind(codecKind);
        // Stream info is set to null here rather than taken from the input params.
        b.streamInfo((StreamInfo)null);

        // Frame size, bit rate and time base are read from the context, so they reflect what the
        // codec holds when this runs rather than the input values.
        b.frameSize(ac.frame_size());
        b.bitRate((long) ac.bit_rate());
        b.timeBase(TimeBase.fromRational(ac.time_base().toRational()));

        return b.build();
    }

    @Override
    AVFrame toFrame(@Nonnull AVCodecContext ac, Buffer frame) {
        return BufferFrames.toAVFrame(frame);
    }

    @Override @Nonnull
    Buffer toBuffer(@Nonnull AVCodecContext ac, @Nonnull AVPacket packet, Buffer frame) {

        AudioParams outputParams = (AudioParams) getOutput();
        var bufferBuilder = new BufferBuilder();
        // The payload is the packet's first size bytes, and the release callback frees the packet.
        bufferBuilder.data(packet.data().asByteBuffer(packet.size()));
        bufferBuilder.attribute(MediaParams.class, outputParams);
        bufferBuilder.streamType(outputParams.getStreamType());
        bufferBuilder.onRelease(packet::free);

        // Part 1: The packet timings
        var packetTimes = buildPacketTimes(outputParams, packet);
        bufferBuilder.pts(packetTimes.getPts());
        bufferBuilder.attribute(PacketTimes.class, packetTimes);

        // Part2: The sample timings
        SampleTiming sampleTiming = buildSampleTiming(outputParams, ac, packet.size());
        bufferBuilder.attribute(SampleTiming.class, sampleTiming);

        return bufferBuilder.build();
    }

    @Override
    void inspectContext(AVCodecContext ac) {
        log.debug("timebase: {}", ac.time_base().toRational());
        log.debug("bit_rate: {}", ac.bit_rate());
        log.debug("sample_rate: {}", ac.sample_rate());
        log.debug("flags: {}", ac.flags());
        log.debug("flags2: {}", ac.flags2());
        log.debug("workaround_bugs: {}", ac.workaround_bugs());
    }

    /**
     * Packs the context's extradata, block_align and bit_rate into one CodecParams value, used
     * only for block-aligned codec kinds.
     */
    private static CodecParamsView createExtraDataParams(AVCodecContext avcc) {
        int extraDataLen = avcc.extradata_size();
        final var bytes = avcc.extradata().read(new byte[extraDataLen]);
        final ByteBuffer extraDataBuffer = ByteBuffer.wrap(bytes);
        final int blockAlign = avcc.block_align();
        final int bitRate = avcc.bit_rate();
        return new CodecParams(extraDataLen, extraDataBuffer, blockAlign, bitRate);
    }

    private PacketTimes buildPacketTimes(AudioParams outputParams, AVPacket packet) {

        var packetTimesBuilder = new PacketTimesBuilder();
        // The no-PTS sentinel leaves pts or dts unset in the builder; real values are read in the
        // output params' time base.
        if (packet.pts() != AVUtilLib.noPtsValue) {
            packetTimesBuilder.pts(MediaValue.of(packet.pts(), outputParams.getTimeBase()));
        }
        if (packet.dts() != AVUtilLib.noPtsValue) {
            packetTimesBuilder.dts(MediaValue.of(packet.dts(), outputParams.getTimeBase()));
        }
        return packetTimesBuilder.build();
    }

    private SampleTiming buildSampleTiming(AudioParams outputParams, AVCodecContext ac, int packetSize) {

        var sampleTimingBuilder = new SampleTimingBuilder();

        // Bytes per sample: fixed-size encodings use bits per sample divided by 8, times the
        // channel count when interleaved, while planar formats count one channel. Other encodings
        // treat the whole packet as one sample. Example: 16-bit interleaved stereo gives 2 * 2 = 4
        // bytes, so a 4096-byte packet holds 1024 samples.
        long sampleByteSize = packetSize;
        if (outputParams.getSampleEncoding().isFixedSize()) {
            sampleByteSize = outputParams.getSampleEncoding().getBitsPerSample() / Byte.SIZE;
            if (!outputParams.getSampleFormat().isPlanar()) {
                sampleByteSize = sampleByteSize * outputParams.getChannelLayout().getChannelCount();
            }
        }

        sampleTimingBuilder.sampleSizes(new long[]{sampleByteSize});
        sampleTimingBuilder.sampleCount(packetSize / sampleByteSize);

        // getAndSet checks and clears the flag in one atomic step, so only one call ever sees
        // true.
        if (firstFrame.getAndSet(false)) {

            final int delay = ac.delay();
            if (delay > 0) {
                // The delay, counted in samples, becomes a time value at the output sample rate;
                // for example, 1024 samples at 48000 Hz is about 21.3 ms. A zero or negative delay
                // is not recorded.
                sampleTimingBuilder.delay(MediaValue.ofSamples(delay, outputParams.getSampleRate()));
            }
        }

        return sampleTimingBuilder.build();
    }

    /**
     * Allocates a context and fills in codec id, sample rate, frame size, channel layout, sample
     * format and time base from the input params; the context is returned unopened.
     */
    private static AVCodecContext openCodecContext(AudioParams inputParams, AVCodec codec) {

        Preconditions.checkNotNull(inputParams);
        Preconditions.checkNotNull(codec);

        AVSampleFormat avSampleFormat = AVSampleFormat.fromSampleFormat(inputParams.getSampleFormat());

        AVCodecContext ac = AVCodecContext.alloc(codec);
        ac.codec_id(codec.id());
        ac.sample_rate(inputParams.getSampleRate());
        ac.frame_size(inputParams.getFrameSize());
        ac.ch_layout().fromAudioChannelLayout(inputParams.getChannelLayout());
        ac.sample_fmt(avSampleFormat);

        // The codec uses the input stream's time base; the native rational is freed right after.
        AVRational tb = AVRational.createFromRational(inputParams.getTimeBase().toRational());
        try {
            ac.time_base(tb);
        } finally {
            STDLib.free(tb);
        }

        // Experimental compliance lets encoders marked experimental open. The global-header flag
        // asks the encoder to put its headers in extradata, which buildParams reads.
        ac.strict_std_compliance(AVCodecContext.FF_COMPLIANCE_EXPERIMENTAL);
        ac.flags(ac.flags() | AVCodecContext.AV_CODEC_FLAG_GLOBAL_HEADER);

        return ac;
    }

    /**
     * Finds out the frame size by opening the named encoder with the given params.
     *
     * @param inputParams input params
     * @param encoderName encoder name
     * @return frame size reported by the opened encoder
     */
    public static int probeFrameSize(AudioParams inputParams, String encoderName) {

        Preconditions.checkNotNull(inputParams);
        Preconditions.checkNotNull(encoderName);

        AVCodec avCodec = AVCodec.find_encoder_by_name(encoderName);
        if (avCodec == null) {
            throw new IllegalArgumentException("Unknown encoder " + encoderName);
        }

        AVCodecContext ac = openCodecContext(inputParams, avCodec);
        // Opening with no options is what lets the encoder set frame_size; the context is freed
        // before the value is returned.
        ac.open(avCodec, null);
        final int frameSize = ac.frame_size();
        ac.free();

        return frameSize;
    }

    @Override
    public void dispose() {
        super.dispose();
    }

    @Override
    public void flush() {
        super.flush();
    }

    @Override public Buffer process(Buffer frame) {
        return super.process(frame);
    }

    @Override
    public FilterResult configure(MediaParams input) {
        return super.configure(input);
    }

    @Override @Nonnull
    MediaParams createStream(@Nonnull AVCodecContext context) {
        // Output params are built from the context, so values the codec set, such as frame_size
        // and extradata, reach the stream description.
        return buildParams(context);
    }
}
