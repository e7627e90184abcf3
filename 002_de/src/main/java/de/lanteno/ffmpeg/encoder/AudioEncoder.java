/*
 * Encodes raw PCM buffers into compressed audio packets through the ffmpeg JNI bindings, acting as
 * a pipeline encoder. configure reads the codec and its options from the encoder config, opens the
 * codec context in the input track's time base and builds the output track with the codec's
 * extradata. When the codec's frame size differs from the input's, an AudioFrameResizer regroups
 * samples before each encode call. process turns each buffer into an AVFrame, encodes it and wraps
 * any resulting packet with timestamps and timing info. An end-of-stream marker switches process
 * to draining with null input.
 */
package de.lanteno.ffmpeg.encoder;

import com.google.common.base.Preconditions;

import de.lanteno.ffmpeg.FfmpegCodecSpec;
import de.lanteno.ffmpeg.FrameConverter;
import de.lanteno.ffmpeg.buffer.BufferView;
import de.lanteno.ffmpeg.jni.Buffers;
import de.lanteno.ffmpeg.jni.avcodec.AVCodec;
import de.lanteno.ffmpeg.jni.avcodec.AVCodecContext;
import de.lanteno.ffmpeg.jni.avcodec.AVCodecLib;
import de.lanteno.ffmpeg.jni.avcodec.AVPacket;
import de.lanteno.ffmpeg.jni.avformat.AVFormatLib;
import de.lanteno.ffmpeg.jni.avutil.AVDictionary;
import de.lanteno.ffmpeg.jni.avutil.AVFrame;
import de.lanteno.ffmpeg.jni.avutil.AVRational;
import de.lanteno.ffmpeg.jni.avutil.AVSampleFormat;
import de.lanteno.ffmpeg.jni.avutil.AVUtilLib;
import de.lanteno.jni.PPointer;
import de.lanteno.jni.Pointer;
import de.lanteno.math.IntRational;
import de.lanteno.media.codec.Codec;
import de.lanteno.media.codec.CodecSpec;
import de.lanteno.media.codec.MediaBuffer;
import de.lanteno.media.codec.MediaBufferBuilder;
import de.lanteno.media.av.filter.BaseEncoder;
import de.lanteno.media.av.audiomapping.FilterAction;
import de.lanteno.media.av.audiomapping.FilterResult;
import de.lanteno.media.av.audiomapping.ProtocolType;
import de.lanteno.media.av.info.AudioTrack;
import de.lanteno.media.av.info.MediaTrack;
import de.lanteno.media.av.info.Sample;
import de.lanteno.media.av.info.TimingInfo;
import de.lanteno.media.av.g.builder.AudioStreamBuilder;
import de.lanteno.media.av.g.builder.PacketBuilder;
import de.lanteno.media.av.info.builder.TimingInfoBuilder;
import de.lanteno.media.av.info.extra.WmaConfigInfo;
import de.lanteno.media.av.pipeline.EncoderConfig;
import de.lanteno.media.av.pipeline.flow.FlowControl;
import de.lanteno.media.av.time.TimeBase;
import de.lanteno.media.av.common.Timestamp2;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AudioEncoder extends BaseEncoder {

    private AudioTrack outputStream;
    private AVCodecContext codecContext;

    private Logger logger = LoggerFactory.getLogger(getClass().getName());

    /**
     * Set when the codec advertises the delay capability, meaning it may hold back output until
     * drained; this selects the DELAY protocol.
     */
    private boolean delayed;
    private AudioTrack inputStream;
    /**
     * Null unless the codec's frame size differs from the input track's frame size.
     */
    private AudioFrameResizer frameAdapter;
    /**
     * Ensures the encoder delay is attached only to the first emitted packet.
     */
    private AtomicBoolean firstPacket = new AtomicBoolean(true);
    /**
     * Set by an end-of-stream marker; while it is set, process keeps calling into the resizer and
     * codec with no input to drain them.
     */
    private boolean flushed;

    static {
        AVFormatLib.av_register_all();
    }

    @Override public FilterResult configure(MediaTrack stream) {
        inputStream = (AudioTrack) stream;
        EncoderConfig config = (EncoderConfig) getConfigHolder().get();
        String codecName = ((FfmpegCodecSpec) config.getCodec().get()).getCodec2().getName();
        AVCodec codec = AVCodec.find_encoder_by_name(codecName);
        if (null == codec) {
            throw new IllegalArgumentException("codec not found for " + codecName);
        }
        // Tests the single CAP_DELAY bit of the codec's capability mask.
        delayed = ((codec.capabilities() & AVCodecLib.CAP_DELAY) == AVCodecLib.CAP_DELAY);

        AVSampleFormat avSampleFormat = AVSampleFormat.fromSampleFormat(inputStream.getSampleFormat());

        codecContext = AVCodecContext.alloc(codec);
        codecContext.codec_id(codec.id());
        codecContext.sample_rate(inputStream.getSampleRate());
        codecContext.frame_size(inputStream.getFrameSize());
        int channelCount = inputStream.getChannelLayout().getChannelCount();
        codecContext.channels(channelCount);
        codecContext.channel_layout(inputStream.getChannelLayout().getChannelMask());
        codecContext.sample_fmt(avSampleFormat);
        // The codec time base equals the input track's time base, so packet pts and dts come back
        // in the units used for the output track.
        IntRational timebase = stream.getMetadata().toRational();
        codecContext.time_base(AVRational.fromRational(timebase));
        // allow experimental encoders
        codecContext.strict_std_compliance(-2);
        // The global-header flag makes ffmpeg place codec headers in extradata, which is read back
        // below for the output track.
        codecContext.flags(codecContext.flags() | AVCodecContext.CODEC_FLAG_GLOBAL_HEADER);
        // After open, the dictionary keeps only the options the codec did not consume, and those
        // are logged at debug level.
        PPointer codecOpts = AVDictionary.fromMap(config.getOptions().get());
        codecContext.open(codec, codecOpts);

        if (logger.isDebugEnabled()) {
            Map<String, String> notUsedOptions = AVDictionary.toMap(codecOpts.getPointer());
            if (!notUsedOptions.isEmpty()) {
                logger.debug("options not used by codec: {}", notUsedOptions);
            }
            logger.debug("timebase: {}", codecContext.time_base().toRational());
            logger.debug("bit_rate: {}", codecContext.bit_rate());
            logger.debug("sample_rate: {}", codecContext.sample_rate());
            logger.debug("flags: {}", codecContext.flags());
            logger.debug("flags2: {}", codecContext.flags2());
            logger.debug("workaround_bugs: {}", codecContext.workaround_bugs());
        }

        AudioStreamBuilder builder = new AudioStreamBuilder();
        Codec audioCodec = ((CodecSpec) config.getCodec().get()).getCodec();
        // WMA2 and WMA Pro output carries a full WMA config (extradata, block align, bit rate).
        // Other codecs expose their extradata as a BufferView; with no extradata, only the
        // BufferView extension type is declared.
        if (null != audioCodec
                && (audioCodec.equals(Codec.WMA2)
                || audioCodec.equals(Codec.WMA_PRO))) {
            WmaConfigInfo wmaConfig = createWmaConfig(codecContext);
            builder.putExtension(WmaConfigInfo.class, wmaConfig);
        } else if (codecContext.extradata() != null) {
            int size = codecContext.extradata_size();
            ByteBuffer eData = Buffers.copyFromPointer(codecContext.extradata(), size);
            ExtradataHolder ed = new ExtradataHolder(this, size, eData);
            builder.putExtension(BufferView.class, ed);
        } else {
            builder.addExtensionType(BufferView.class);
        }

        builder.from(inputStream);
        builder.setCodec(audioCodec);
        builder.setFourCc(null);
        builder.setFrameSize(codecContext.frame_size());
        builder.setBitrate(codecContext.bit_rate());
        builder.setTimebase(TimeBase.of(timebase));

        outputStream = builder.build();
        // The opened codec may require a different frame size than the input delivers. In that
        // case samples are regrouped, and the protocol becomes INSERT regardless of the delay
        // capability.
        if (outputStream.getFrameSize() != inputStream.getFrameSize()) {
            createFrameAdapter();
        }
        ProtocolType protocolType = delayed ? ProtocolType.DELAY : ProtocolType.STANDARD;
        if (frameAdapter != null) {
            protocolType = ProtocolType.INSERT;
        }
        return FilterResult.of(outputStream, FilterAction.APPLY, protocolType);
    }

    /**
     * Reads the WMA fields from an opened context; these are the same fields the decoder applies
     * when it configures a WMA stream.
     */
    public static WmaConfigInfo createWmaConfig(AVCodecContext codecContext) {
        int size = codecContext.extradata_size();
        ByteBuffer extradata = Buffers.copyFromPointer(codecContext.extradata(), size);
        int blockAlign = codecContext.block_align();
        int bitRate = codecContext.bit_rate();
        return new WmaConfig(size, extradata, blockAlign, bitRate);
    }

    private void createFrameAdapter() {
        AudioFrameResizer resizer = new AudioFrameResizer();
        // The resizer is given the codec's frame size before it is configured with the input
        // track.
        resizer.getFrameSize().setValue(new Integer[] { outputStream.getFrameSize() });
        resizer.configure(inputStream);
        frameAdapter = resizer;
    }

    private boolean adapterHasData() {
        return frameAdapter != null && frameAdapter.hasEnoughData();
    }

    /**
     * Clears draining mode and flushes the codec buffers; the resizer and the first-packet flag
     * are left unchanged.
     */
    @Override public void flush() {
        flushed = false;
        if (null != codecContext) {
            codecContext.flush_buffers();
        }
    }

    @Override public void close() {
        if (null != codecContext) {
            codecContext.close();
            codecContext.free();
        }
    }

    /**
     * The order matters: retain the input, pass it through the resizer, convert it to an AVFrame,
     * then release it. The frame is freed together with the output packet, or at once when no
     * packet comes out.
     */
    @Override public MediaBuffer process(MediaBuffer input) {
        if (FlowControl.isEos(input)) {
            flushed = true;
            input = null;
        }
        // Outside end of stream, a call with no input and too few buffered samples for a full
        // frame has nothing to encode.
        if (!flushed && frameAdapter != null && input == null && !adapterHasData()) {
            return null;
        }
        if (input != null) {
            input = input.retain();
        }
        if (frameAdapter != null) {
            MediaBuffer adapted = frameAdapter.decode(input);
            if (input != null) {
                input.release();
                // A new input that still leaves the resizer short of a full frame yields no
                // output. With null input, adapted may be null and is passed on for draining.
                if (adapted == null) {
                    return null;
                }
            }
            input = adapted;
        }
        AVPacket packet = AVPacket.alloc().gc();
        packet.init();
        // The frame may be null here, and the frees below allow for that.
        AVFrame frame = FrameConverter.toAVFrame(input);
        if (null != input) {
            input.release();
        }

        // A true result means the codec produced a packet; a false one frees the packet and frame
        // and returns null.
        if (codecContext.encode_audio2(packet, frame)) {

            Pointer pData = packet.data();
            int pSize = packet.size();
            Preconditions.checkNotNull(pData, "null packet data for stream " + packet.stream_index());
            MediaBufferBuilder builder = new MediaBufferBuilder();
            // The packet is freed only when this output buffer is disposed.
            builder.setBuffers(pData.asByteBuffer(pSize));

            PacketBuilder packetBuilder = new PacketBuilder();
            // An undefined pts or dts is left unset rather than converted.
            if (packet.pts() != AVUtilLib.noPtsValue) {
                packetBuilder.setPts(Timestamp2.ofTicksIn(packet.pts(), outputStream.getMetadata()));
            }
            if (packet.dts() != AVUtilLib.noPtsValue) {
                packetBuilder.setDts(Timestamp2.ofTicksIn(packet.dts(), outputStream.getMetadata()));
            }
            Sample sample = packetBuilder.build();
            builder.setMetadata(MediaTrack.class, outputStream);
            builder.setMediaType(outputStream.getMediaType());
            builder.setPts(sample.getPts());
            builder.setMetadata(Sample.class, sample);

            TimingInfoBuilder infoBuilder = new TimingInfoBuilder();
            // For float codecs the stride is bytes per sample, times channels when interleaved,
            // and time is packet size over stride: 32-bit float stereo gives 4 × 2 = 8 bytes, so
            // 8192 bytes give 1024. For other codecs the stride is the whole packet, so time is 1.
            long len = pSize;
            if (outputStream.getAudioCodec().isFloat()) {
                len = outputStream.getAudioCodec().getBitsPerSample() / 8;
                if (!outputStream.getSampleFormat().isPlanar()) {
                    len *= outputStream.getChannelLayout().getChannelCount();
                }
            }
            infoBuilder.setOffsets(new long[] { len });
            infoBuilder.setTime(pSize / len);
            // Only the first packet carries the codec delay.
            if (firstPacket.getAndSet(false)) {
                addDelay(infoBuilder);
            }
            builder.setMetadata(TimingInfo.class, infoBuilder.build());
            builder.setDisposable(() -> {
                packet.free_packet();
                if (null != frame) {
                    frame.free();
                }
            });
            return builder.build();
        } else {
            packet.free_packet();
            if (null != frame) {
                frame.free();
            }
            return null;
        }
    }

    /**
     * Converts the codec's delay in samples to time at the output sample rate, for example 1024
     * samples at 48000 Hz; a zero delay adds nothing.
     */
    private void addDelay(TimingInfoBuilder infoBuilder) {
        int delay = codecContext.delay();
        if (delay > 0) {
            infoBuilder.setDelay(Timestamp2.ofTicksAt(delay, outputStream.getSampleRate()));
        }
    }
}
