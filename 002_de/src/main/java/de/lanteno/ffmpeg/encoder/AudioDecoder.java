/*
 * Decodes compressed audio packets into raw PCM buffers through the ffmpeg JNI bindings, acting as
 * a pipeline filter. configure must run once before process: it builds and opens the codec context
 * from the input track, then derives the output track from the decoded sample format, channel
 * layout and frame size. process feeds each input buffer as a packet and returns at most one frame
 * per call while that packet still has bytes. Outputs are stamped by an inner tracker that counts
 * samples from the first frame's timestamp. flush resets the tracker and drops pending input;
 * close releases the native context memory.
 */
package de.lanteno.ffmpeg.encoder;

import com.google.common.base.Preconditions;

import de.lanteno.ffmpeg.FfmpegCodec;
import de.lanteno.ffmpeg.FrameConverter;
import de.lanteno.ffmpeg.buffer.BufferView;
import de.lanteno.ffmpeg.filter.pts.PtsGenerator;
import de.lanteno.ffmpeg.jni.Buffers;
import de.lanteno.ffmpeg.jni.avcodec.AVCodec;
import de.lanteno.ffmpeg.jni.avcodec.AVCodecContext;
import de.lanteno.ffmpeg.jni.avcodec.AVPacket;
import de.lanteno.ffmpeg.jni.avformat.AVFormatLib;
import de.lanteno.ffmpeg.jni.avutil.AVFrame;
import de.lanteno.ffmpeg.jni.avutil.AVUtilLib;
import de.lanteno.jni.Pointer;
import de.lanteno.math.IntRational;
import de.lanteno.media.codec.AudioCodec;
import de.lanteno.media.codec.ChannelLayout;
import de.lanteno.media.codec.Codec;
import de.lanteno.media.av.FourCC;
import de.lanteno.media.codec.MediaBuffer;
import de.lanteno.media.codec.MediaBufferBuilder;
import de.lanteno.media.codec.MediaType;
import de.lanteno.media.codec.SampleFormat;
import de.lanteno.media.av.audiomapping.AudioSizes;
import de.lanteno.media.av.audiomapping.BaseFilter;
import de.lanteno.media.av.audiomapping.FilterAction;
import de.lanteno.media.av.audiomapping.FilterResult;
import de.lanteno.media.av.audiomapping.ProtocolType;
import de.lanteno.media.av.info.AudioTrack;
import de.lanteno.media.av.info.MediaTrack;
import de.lanteno.media.av.info.Sample;
import de.lanteno.media.av.info.TimingInfo;
import de.lanteno.media.av.g.builder.AudioStreamBuilder;
import de.lanteno.media.av.info.builder.TimingInfoBuilder;
import de.lanteno.media.av.info.extra.ExtradataInfo;
import de.lanteno.media.av.info.extra.Mp4aExtradataInfo;
import de.lanteno.media.av.info.extra.WmaConfigInfo;
import de.lanteno.media.av.pipeline.flow.FlowControl;
import de.lanteno.media.av.time.TimeBase;
import de.lanteno.media.av.common.Timestamp2;

import java.nio.ByteBuffer;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AudioDecoder extends BaseFilter {

    private Logger logger = LoggerFactory.getLogger(getClass().getName());
    /**
     * Output track built by configure; once it is non-null, a second configure call fails the
     * state check.
     */
    private AudioTrack streamInfo;
    private AVCodecContext codecContext;
    /**
     * Packet currently being drained; it stays set across process calls until its reported size
     * reaches zero.
     */
    private AVPacket packet;
    /**
     * Input kept retained while its bytes back the current packet; it is released once the packet
     * is fully consumed, or on flush.
     */
    private MediaBuffer pendingBuffer;

    static {
        // Runs ffmpeg's global registration once when the class loads, before any decoder lookup.
        AVFormatLib.av_register_all();
    }

    @Override
    public FilterResult configure(MediaTrack stream) {
        Preconditions.checkState(streamInfo == null, "Might only be called once");
        Preconditions.checkArgument(stream instanceof AudioTrack, "Cannot process " + stream.getClass().getName());
        // The track's codec name is mapped to an ffmpeg codec first. A null mapping fails here
        // with an unsupported-codec message, and a mapping with no matching ffmpeg decoder fails
        // just below.
        FfmpegCodec ffmpegCodec = FfmpegCodec.findByName(stream.getCodec());
        Preconditions.checkNotNull(ffmpegCodec, "unsupported codec " + stream.getCodec());
        AVCodec codec = AVCodec.find_decoder_by_name(ffmpegCodec.getName());
        if (codec == null) {
            throw new IllegalArgumentException("no ffmpeg decoder found for " + stream.getCodec());
        }
        configureContext(codec, (AudioTrack) stream);
        codecContext.open(codec, null);
        // The opened context's sample format wins; the track's own format is used only when the
        // context's format has no matching SampleFormat.
        SampleFormat sampleFormat = codecContext.sample_fmt().toSampleFormat();
        if (sampleFormat == null) {
            sampleFormat = ((AudioTrack) stream).getSampleFormat();
        }
        if (logger.isTraceEnabled()) {
            logger.trace("Processing audio with channel layout {}", Long.toBinaryString(codecContext.channel_layout()));
        }
        // A channel mask that maps to no known layout falls back to a layout chosen by channel
        // count alone.
        ChannelLayout channelLayout = ChannelLayout.fromMask(codecContext.channel_layout());
        if (null == channelLayout) {
            int nc = codecContext.channels();
            logger.debug("no channel layout specified. Falling back on num channels " + nc);
            channelLayout = ChannelLayout.fromId(nc);
        }
        AudioStreamBuilder builder = new AudioStreamBuilder();
        builder.from(stream);
        AudioCodec audioCodec;
        // Only bit width matters here, so interleaved and planar variants share a codec: planar
        // float and signed 32-bit both become SAMPLE_32, for example. Any other format aborts
        // configuration.
        switch (sampleFormat) {
            case FLOAT:
            case FLOAT_P:
            case SIGNED_32_BIT:
            case SIGNED_32_BIT_P:
                audioCodec = AudioCodec.SAMPLE_32;
                break;
            case SIGNED_16_BIT:
            case SIGNED_16_BIT_P:
                audioCodec = AudioCodec.SAMPLE_16;
                break;
            case UNSIGNED_8_BIT:
            case UNSIGNED_8_BIT_P:
                audioCodec = AudioCodec.SAMPLE_8;
                break;
            default:
                throw new IllegalStateException("Unsupported sample format " + sampleFormat);
        }
        builder.setAudioCodec(audioCodec);
        builder.setSampleFormat(sampleFormat);
        builder.setChannelLayout(channelLayout);
        builder.setFrameSize(codecContext.frame_size());
        builder.getExtensionTypes().forEach(builder::addExtensionType);
        streamInfo = builder.build();
        // A fresh tracker for each configure, so timestamps start again from the first decoded
        // frame.
        timestamps = createTimestamps();
        return FilterResult.of(streamInfo, FilterAction.APPLY, ProtocolType.INSERT);
    }

    private PtsGenerator timestamps;

    private PtsGenerator createTimestamps() {
        return new TimestampTracker();
    }

    /**
     * Synchronized so that only one thread at a time drives the shared packet and codec state.
     * Returns null when nothing is pending and no input came, when an end-of-stream call finds no
     * packet, or when a call decodes no frame before the packet runs dry.
     */
    @Override public synchronized MediaBuffer process(MediaBuffer input) {
        if (!hasPendingPacket() && null == input) {
            return null;
        }
        // An end-of-stream marker carries no audio; it only lets the loop finish any bytes left in
        // the current packet.
        if (FlowControl.isEos(input)) {
            input = null;
        }
        if (null != input) {
            // Retained so the bytes the packet refers to stay alive until the packet is consumed.
            pendingBuffer = input.retain();
            int size = input.getBuffer(0).limit();
            if (logger.isDebugEnabled()) {
                logger.debug("Filtering {}/{}", input.get(Sample.class).getPts(), size);
            }
            packet = AVPacket.alloc().gc();
            packet.init();
            packet.data(Pointer.fromByteBuffer(input.getBuffer(0)));
            Timestamp2 pts = input.get(Sample.class).getPts();
            // An undefined pts maps to ffmpeg's no-pts marker, and dts is set equal to pts.
            final long ptsValue = pts.isUndefined() ? AVUtilLib.noPtsValue : pts.ticks;
            packet.pts(ptsValue);
            packet.dts(ptsValue);
            packet.size(size);
            packet.stream_index(streamInfo.getIndex());
        } else {
            if (null == packet) {
                return null;
            }
        }
        AVFrame frame;
        // Each pass decodes into a fresh frame. A true result from decode_audio4 ends the loop and
        // that frame becomes the output. A false result frees the frame and retries while the
        // packet still reports bytes; otherwise process returns null.
        for (;;) {
            frame = AVFrame.alloc();
            boolean unfinished = codecContext.decode_audio4(frame, packet);
            // The packet size after the call tells whether input bytes remain. Once it drops to
            // zero, the input buffer is released and the packet is freed and cleared, which makes
            // hasPendingPacket false.
            if (packet.size() > 0) {
                // advance the packet timestamps by the samples just decoded
                long pts = streamInfo.getMetadata().ticksFor(frame.nb_samples(), TimeBase.of(IntRational.of(1, streamInfo.getSampleRate())))
                        + packet.pts();
                packet.pts(pts);
                packet.dts(pts);
            } else {
                if (null != pendingBuffer) {
                    pendingBuffer.release();
                    pendingBuffer = null;
                }
                packet.free_packet();
                packet = null;
            }
            if (unfinished) {
                break;
            } else {
                frame.free();
                if (!hasPendingPacket()) {
                    return null;
                }
            }
        }
        // Expected byte length of the decoded samples in this track's format. It goes to the
        // converter together with the plane count: one buffer per channel for planar formats, a
        // single interleaved buffer otherwise.
        long expectedLength = AudioSizes.byteCountFor(frame.nb_samples(), streamInfo);

        List<ByteBuffer> buffers = FrameConverter.toByteBuffers(frame, streamInfo.getSampleFormat().isPlanar() ? frame.channels() : 1, expectedLength);
        MediaBufferBuilder builder = new MediaBufferBuilder().setBuffers(buffers);
        // Pts and duration come from the sample-counting tracker, not from the packet's
        // timestamps.
        builder.setPts(timestamps.getPts(frame, streamInfo));
        builder.setDuration(timestamps.getDuration(frame, streamInfo));
        builder.setMediaType(MediaType.AUDIO);
        builder.setMetadata(MediaTrack.class, streamInfo);

        long nbSamples = frame.nb_samples();
        TimingInfoBuilder infoBuilder = new TimingInfoBuilder();
        // The offset entry is the byte stride of one sample step. For 16-bit stereo it is 2 bytes
        // when planar and 2 × 2 = 4 bytes when interleaved; the time field is the frame's sample
        // count.
        long len = streamInfo.getSampleFormat().getBitWidth() / 8;
        if (!streamInfo.getSampleFormat().isPlanar()) {
            len *= streamInfo.getChannelLayout().getChannelCount();
        }
        infoBuilder.setOffsets(new long[] { len });
        infoBuilder.setTime(nbSamples);
        builder.setMetadata(TimingInfo.class, infoBuilder.build());
        // The native frame lives as long as the output buffer and is freed when that buffer is
        // disposed.
        builder.setDisposable(frame::free);
        MediaBuffer out = builder.build();
        logger.trace("Decoded buffer {}", out);
        return out;
    }

    /**
     * Sets up the codec context from the track before it is opened. The extradata source is chosen
     * in this order: mp4a FourCC, then AAC codec, then the WMA family, then any raw BufferView.
     * Only the WMA branch requires config data and throws when it is absent.
     */
    private void configureContext(AVCodec codec, AudioTrack stream) {
        codecContext = AVCodecContext.alloc(codec);
        codecContext.workaround_bugs(1);
        codecContext.error_concealment(3);
        codecContext.refcounted_frames(1);
        codecContext.channels(stream.getChannelLayout().getChannelCount());
        codecContext.channel_layout(stream.getChannelLayout().getChannelMask());
        codecContext.sample_rate(stream.getSampleRate());
        // The packet time base is the track's time base, the same units the packet pts values are
        // written in.
        codecContext.pkt_timebase().den(stream.getMetadata().getDen());
        codecContext.pkt_timebase().num(stream.getMetadata().getNum());
        FourCC format = stream.getFormat();
        if (FourCC.fromString("mp4a").equals(format)) {
            Mp4aExtradataInfo mp4aExtradata = stream.unwrap(Mp4aExtradataInfo.class);
            if (null != mp4aExtradata) {
                codecContext.extradata(Buffers.copyToPointer(mp4aExtradata.getExtradata(), mp4aExtradata.getExtradataSize()));
                codecContext.extradata_size(mp4aExtradata.getExtradataSize());
            }
        } else if (stream.getAudioCodec().equals(Codec.AAC)) {
            ExtradataInfo extra = stream.unwrap(ExtradataInfo.class);
            if (null != extra) {
                codecContext.extradata(Buffers.copyToPointer(extra.getExtradata(), extra.getExtradataSize()));
                codecContext.extradata_size(extra.getExtradataSize());
            }
        } else if (stream.getAudioCodec().equals(Codec.WMA2)
                || stream.getAudioCodec().equals(Codec.WMA_PRO)
                || stream.getAudioCodec().equals(Codec.WMA_LOSSLESS)) {
            WmaConfigInfo wmaConfig = stream.unwrap(WmaConfigInfo.class);
            if (null != wmaConfig) {
                codecContext.bit_rate(wmaConfig.getBitRate());
                codecContext.block_align(wmaConfig.getBlockAlign());
                codecContext.extradata(Buffers.copyToPointer(wmaConfig.getExtradata(), wmaConfig.getExtradataSize()));
                codecContext.extradata_size(wmaConfig.getExtradataSize());
            } else {
                throw new IllegalArgumentException("wma2 config data missing");
            }
        } else {
            BufferView unknownExtraData = stream.unwrap(BufferView.class);
            if (null != unknownExtraData) {
                logger.warn("using unknown audio extradata");
                // In this fallback, getOffset is read as the extradata length in bytes, which is
                // how ExtradataHolder reports it.
                codecContext.extradata(Buffers.copyToPointer(unknownExtraData.getBuffer(), unknownExtraData.getOffset()));
                codecContext.extradata_size(unknownExtraData.getOffset());
            }
        }
    }

    /**
     * Resets decoding state: the codec's internal buffers, the timestamp tracker (so the next
     * frame reseeds from its own timestamp) and any half-consumed input.
     */
    @Override public void flush() {
        if (null != codecContext) {
            codecContext.flush_buffers();
        }
        timestamps = createTimestamps();
        if (null != pendingBuffer) {
            pendingBuffer.release();
            pendingBuffer = null;
        }
        packet = null;
    }

    /**
     * Closes the codec, then frees the extradata memory given to the context in configureContext,
     * then frees the context itself.
     */
    @Override public void close() {
        if (null != codecContext) {
            codecContext.close();
            AVUtilLib.av_free(codecContext.extradata());
            codecContext.free();
        }
    }

    /**
     * True only while a packet exists and still has bytes left to decode.
     */
    private boolean hasPendingPacket() {
        return null != packet && packet.size() > 0;
    }

    /**
     * Stamps decoded frames by counting samples. The first frame seeds the clock, and each later
     * pts is the previous pts plus the previous frame's duration, so timestamps on frames after
     * the first are ignored.
     */
    class TimestampTracker implements PtsGenerator {
        private Timestamp2 lastPts;

        TimestampTracker() {
            lastPts = null;
        }

        @Override
        public Timestamp2 getPts(AVFrame frame, MediaTrack stream) {
            if (null == lastPts) {
                if (frame.best_effort_timestamp() == AVUtilLib.noPtsValue) {
                    // without a frame timestamp, start counting at the stream's start time
                    lastPts = stream.getStartTime();
                } else {
                    lastPts = Timestamp2.ofTicksIn(frame.best_effort_timestamp(), stream.getMetadata());
                }
            }
            final Timestamp2 pts = lastPts.convert(stream.getMetadata());
            lastPts = lastPts.plus(computePts(frame, stream));
            // Each frame must advance the clock, so a frame with zero samples fails this state
            // check.
            Preconditions.checkState(lastPts.isAfter(pts), "pts should be strictly monoton, actual=%s, next=", pts, lastPts);
            return pts;
        }

        @Override
        public Timestamp2 getDuration(AVFrame frame, MediaTrack stream) {
            final Timestamp2 duration = computePts(frame, stream).convert(stream.getMetadata());
            Preconditions.checkState(duration.isAfter(Timestamp2.ZERO));
            return duration;
        }

        /**
         * Frame duration as nb_samples ticks at the sample rate; for example, 1024 samples at
         * 44100 Hz is about 23.2 ms.
         */
        private Timestamp2 computePts(AVFrame frame, MediaTrack stream) {
            return Timestamp2.ofTicksAt(frame.nb_samples(), ((AudioTrack) stream).getSampleRate());
        }
    }
}
