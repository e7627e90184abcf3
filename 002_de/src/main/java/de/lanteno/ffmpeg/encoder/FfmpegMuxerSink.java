/*
 * Muxes media buffers from an upstream pipeline element into a container through FFmpeg's native
 * format API, writing the result to a byte channel. onStart resolves the container format, opens
 * the output channel, creates the shared AVFormatContext and adds one AVStream per selected track.
 * The position of a track in selectedElements() is its stream index in every later lookup. onFlush
 * needs that context: it sets file metadata and muxer options and writes the container header.
 * produceBuffer then turns each pulled buffer into a packet and writes the trailer once every
 * selected track has signalled end of stream, and dispose frees the native contexts and closes the
 * channel.
 */
package de.lanteno.ffmpeg.encoder;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import de.lanteno.ffmpeg.buffer.BufferView;
import de.lanteno.ffmpeg.jni.Buffers;
import de.lanteno.ffmpeg.jni.avcodec.AVCodec;
import de.lanteno.ffmpeg.jni.avcodec.AVCodecContext;
import de.lanteno.ffmpeg.jni.avcodec.AVCodecID;
import de.lanteno.ffmpeg.jni.avcodec.AVColorPrimaries;
import de.lanteno.ffmpeg.jni.avcodec.AVColorTransferCharacteristic;
import de.lanteno.ffmpeg.jni.avcodec.AVFieldOrder;
import de.lanteno.ffmpeg.jni.avcodec.AVPacket;
import de.lanteno.ffmpeg.jni.avformat.AVFormatContext;
import de.lanteno.ffmpeg.jni.avformat.AVFormatLib;
import de.lanteno.ffmpeg.jni.avformat.AVIOContext;
import de.lanteno.ffmpeg.jni.avformat.AVStream;
import de.lanteno.ffmpeg.jni.avutil.AVBufferRef;
import de.lanteno.ffmpeg.jni.avutil.AVColorRange;
import de.lanteno.ffmpeg.jni.avutil.AVColorSpace;
import de.lanteno.ffmpeg.jni.avutil.AVDictionary;
import de.lanteno.ffmpeg.jni.avutil.AVMediaType;
import de.lanteno.ffmpeg.jni.avutil.AVPixelFormat;
import de.lanteno.ffmpeg.jni.avutil.AVRational;
import de.lanteno.ffmpeg.jni.avutil.AVSampleFormat;
import de.lanteno.ffmpeg.jni.avutil.AVUtilLib;
import de.lanteno.ffmpeg.ContainerFormats;
import de.lanteno.io.ByteSizeFormat;
import de.lanteno.content.IoSource;
import de.lanteno.content.FsException;
import de.lanteno.content.WriteOption;
import de.lanteno.jni.PPointer;
import de.lanteno.jni.Pointer;
import de.lanteno.media.codec.AspectRatio;
import de.lanteno.media.codec.Codec;
import de.lanteno.media.codec.ContainerFormat;
import de.lanteno.media.av.FourCC;
import de.lanteno.media.codec.MediaBuffer;
import de.lanteno.media.codec.MediaType;
import de.lanteno.media.codec.PixelFormat;
import de.lanteno.media.codec.ScanType;
import de.lanteno.media.av.time.TimeBase;
import de.lanteno.media.av.time.Timecode;
import de.lanteno.media.av.common.Timestamp2;
import de.lanteno.media.av.info.AudioTrack;
import de.lanteno.media.av.info.MediaTrack;
import de.lanteno.media.av.info.Sample;
import de.lanteno.media.av.info.TimingInfo;
import de.lanteno.media.av.info.VideoTrack;
import de.lanteno.media.av.g.builder.PacketBuilder;
import de.lanteno.media.av.info.config.AdtsConfig;
import de.lanteno.media.av.info.config.EncoderOption;
import de.lanteno.media.av.info.config.ExtradataConfig;
import de.lanteno.media.av.info.config.H264Config;
import de.lanteno.media.av.info.config.Mp4Config;
import de.lanteno.media.av.info.config.WavConfig;
import de.lanteno.media.av.pipeline.AbstractMuxerElement;
import de.lanteno.media.av.pipeline.StreamConfig;
import de.lanteno.media.av.pipeline.flow.FlowControl;
import de.lanteno.attribute.AttributeFactory;
import de.lanteno.attribute.Attribute2;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.WritableByteChannel;
import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Pipeline sink whose native state is built by onStart and torn down by dispose; it passes every
 * pulled buffer on downstream whether or not it was written.
 */
public class FfmpegMuxerSink extends AbstractMuxerElement {

    private final Logger logger = LoggerFactory.getLogger(getClass().getName());

    /**
     * Null until completion() creates it; onFlush refuses to run without it and dispose frees it
     * only when set.
     */
    private AVFormatContext formatContext;

    /**
     * Distinct tracks that have delivered EOS. Because it is a set, a repeated EOS for one track
     * does not advance the count compared in recordEndOfStream.
     */
    private Set<MediaTrack> finishedStreams = new HashSet<MediaTrack>();

    /**
     * Size in bytes of the AVIO write buffer handed to createOutputContext; the default is 4 KiB,
     * i.e. 4096 bytes.
     */
    private Attribute2<Integer> ioBufferSize;

    /**
     * Opened in completion() and closed by dispose only if it is still open.
     */
    private WritableByteChannel outputChannel;

    /**
     * Flipped once by compareAndSet so write_trailer runs at most once; produceBuffer also checks
     * it to reject frames arriving after the trailer.
     */
    private AtomicBoolean trailerWritten = new AtomicBoolean(false);

    public FfmpegMuxerSink() {
        ioBufferSize = AttributeFactory.create("ioBufferSize", (int) ByteSizeFormat.KIBIBYTES.toBytes(4), false, Integer.class, this);
        // Registers FFmpeg's muxers so that alloc_output_context2 can later find the output format
        // by its name.
        AVFormatLib.av_register_all();
    }

    /**
     * The order matters: the output and muxer must be known before completion() opens the channel,
     * and the format context it creates must exist before configureStream calls new_stream.
     */
    @Override
    protected void onStart() {

        Preconditions.checkNotNull(getOutput().get(), "No output set for muxer sink");
        // The container format is derived from the file name only when no muxer is set and the
        // output is a IoSource. Any other output needs an explicit muxer, or the check below
        // fails.
        if (getMuxer().get() == null && getOutput().get() instanceof IoSource) {
            // The file path is the only input to ContainerFormat.fromFileName; if findByName
            // yields null, the check below throws.
            final String name = ((IoSource) getOutput().get()).getFile().getPath();
            getMuxer().set(ContainerFormats.findByName(ContainerFormat.fromFileName(name)));
        }
        Preconditions.checkNotNull(getMuxer().get(), "No muxer set for muxer sink");
        
        completion();

        // Streams are created in selectedElements() order, so the AVStream at index i belongs to
        // selectedElements().get(i); getCodecContext and buildPacket depend on this through
        // indexOf.
        for (MediaTrack stream : selectedElements()) {

            final StreamConfig streamCfg = findStreamConfig(getStreamConfigs().get(), stream);
            // Every selected track needs a matching StreamConfig, otherwise onStart fails with a
            // NullPointerException carrying this message.
            Preconditions.checkNotNull(streamCfg, "stream %s not configured", stream);

            configureStream(streamCfg, stream);

        }

    }

    /**
     * Opens the output and builds the format context on the first call; later calls only repeat
     * the write-option check because formatContext is already set.
     */
    private void completion() {
        final WriteOption writeOpt = getWriteOption().get();
        // A null option is passed on to openChannel unchanged; any value other than null or
        // OVERWRITE is rejected before anything is opened.
        if (writeOpt != null && writeOpt != WriteOption.OVERWRITE) {
            throw new IllegalStateException("Unsupported write option " + writeOpt);
        }

        // no context already? complete the setup
        if (formatContext == null) {
            outputChannel = null;
            try {
                outputChannel = getOutput().get().openChannel(writeOpt);
            } catch (Exception e) {
                // IOException may be raised without being declared
                if (e instanceof IOException) {
                    throw new FsException((IOException) e);
                }
                throw e;
            }
            // A null channel stops here, before any native context is allocated.
            Preconditions.checkNotNull(outputChannel, "no output channel configured");
            createOutputContext(outputChannel);
        }
    }

    /**
     * Creates an AVStream with the encoder found for the track's codec id and configures its codec
     * context. Generic settings (tag, type, time base, bitrate) come first, then media-specific
     * ones, then the global-header flag.
     */
    private void configureStream(StreamConfig streamCfg, MediaTrack stream) {

        logger.debug("Configuring stream {} with config {}", stream, streamCfg);

        final AVCodecID codecId = AVCodecID.fromCodec(stream.getCodec());
        final AVCodec codec = AVCodec.find_encoder(codecId);
        final AVStream avstream = formatContext.new_stream(codec);

        setEncoderMetadata(avstream, stream);

        final AVCodecContext c = avstream.codec().get();

        c.codec_id(codecId);
        final FourCC fourCc = streamCfg.getFourCC().getValue();
        if (fourCc != null) {
            // A requested FourCC overrides the default codec tag; a compliance level of -1 relaxes
            // FFmpeg's standard checks so the muxer accepts a non-standard tag.
            c.codec_tag(fourCc);
            c.strict_std_compliance(-1);
            logger.debug("Requesting fourCC {}", fourCc);
        }

        // Set sample parameters
        final MediaType mediaType = stream.getMediaType();
        c.codec_type(AVMediaType.fromMediaType(mediaType));

        // The same rational goes to the codec context and the stream. The muxer may still change
        // the stream's time base when the header is written, which is why buildPacket reads it
        // again for every packet.
        final AVRational timeBase = AVRational.fromRational(
                stream.getMetadata().getRate().toRational());
        c.time_base(timeBase);
        avstream.time_base(timeBase);

        final Long bitrate = streamCfg.getNominalBitrate().getValue();
        // A configured nominal bitrate wins over the track's own bitrate. Narrowing to int wraps
        // values above Integer.MAX_VALUE, for example 3,000,000,000 becomes a negative number.
        c.bit_rate((int) (bitrate != null ? bitrate : stream.getBitrate()));

        // Tracks that are neither audio nor video get only the generic settings above.
        if (mediaType == MediaType.AUDIO) {

            configureAudioCodec((AudioTrack) stream, c);

        } else if (mediaType == MediaType.VIDEO) {

            configureVideoCodec((VideoTrack) stream, avstream, c);

        }

        // When the output format stores codec headers globally, the codec is flagged to place its
        // extradata in the container header instead of in the stream.
        if ((formatContext.oformat().get().flags() & AVFormatContext.AVFMT_GLOBALHEADER) != 0) {
            c.flags(c.flags() | AVCodecContext.CODEC_FLAG_GLOBAL_HEADER);
        }

        // Debug output of the final video codec context, as it will be used when the header is
        // written.
        if (mediaType == MediaType.VIDEO) {
            logger.debug("codec id: {}", c.codec_id());
            logger.debug("timebase: {}", c.time_base());
            logger.debug("thread_count: {}", c.thread_count());
            logger.debug("pix_fmt: {}", c.pix_fmt());
            logger.debug("width/height: {}/{}", c.width(),
                    c.height());
            logger.debug("coded width/height :{}/{}", c.coded_width(),
                    c.coded_height());
            logger.debug("sample_aspect_ratio: {}",
                    c.sample_aspect_ratio());
            logger.debug("field_order: {}", c.field_order());
            logger.debug("bit_rate: {}", c.bit_rate());
            logger.debug("has_b_frames: {}", c.has_b_frames());
            logger.debug("gop_size: {}", c.gop_size());
            logger.debug("flags: {}", c.flags());
            logger.debug("flags2: {}", c.flags2());
        }

    }

    /**
     * Fills the video fields of the codec context. For interlaced tracks it replaces the time base
     * set by configureStream, on both the context and the stream, with the rate of a TimeBase
     * built from track.getChromaLocation().
     */
    private void configureVideoCodec(final VideoTrack track,
            final AVStream avstream, AVCodecContext c) {

        c.width(track.getProfile());
        c.height(track.getLevel());
        c.pix_fmt(AVPixelFormat.fromPixelFormat(track.getPixelFormat()));
        if (track.isInterlaced()) {
            final TimeBase fractional = TimeBase.of(
                    track.getChromaLocation().asRational());

            final AVRational timeBase = AVRational.fromRational(fractional.getRate().toRational());
            c.time_base(timeBase);
            avstream.time_base(timeBase);
        }

        // The muxer is compared by identity with ContainerFormats.MOV. Only the three listed pixel
        // formats get bits_per_coded_sample set, to 32; all others keep the default.
        if (ContainerFormats.MOV == getMuxer().get()) {
            final PixelFormat pixelFormat = track.getPixelFormat();
            final HashSet<PixelFormat> fmts = Sets.newHashSet(
                    PixelFormat.YUVA444P10BE,
                    PixelFormat.YUVA444P10LE,
                    PixelFormat.YUVA444P16LE);

            if (fmts.contains(pixelFormat)) {
                c.bits_per_coded_sample(0x20);
            }
        }

        c.color_primaries(AVColorPrimaries
                .fromColorPrimaries(track.getAspectRatio()));
        c.color_range(AVColorRange
                .fromColorRange(track.getColorRange()));
        c.color_trc(AVColorTransferCharacteristic
                .fromColorTransferCharacteristic(track.getChromaFormat()));
        c.colorspace(AVColorSpace
                .fromColorMatrix(track.getColorMatrix()));
        // For H264, an H264Config is preferred and an Mp4Config is used only when none exists. Any
        // other codec takes its extradata from a BufferView, and a track with none of these gets
        // no extradata here.
        if (Codec.H264.equals(track.getCodecId())) {
            final H264Config extraconfig = track
                    .unwrap(H264Config.class);
            if (extraconfig == null) {
                final Mp4Config mp4Config = track.unwrap(Mp4Config.class);
                if (mp4Config != null) {
                    setExtradata(c, mp4Config.getData(), mp4Config.getSize());
                }
            } else {
                setExtradata(c, extraconfig.getData(),
                        extraconfig.getSize());
            }
        } else {
            final BufferView extradata = track
                    .unwrap(BufferView.class);
            if (extradata != null) {
                setExtradata(c, extradata.getBuffer(), extradata.getOffset());
            }
        }
        // INTERLACED_TOP_FIELD_FIRST maps to AV_FIELD_TB; every other non-progressive scan type
        // maps to AV_FIELD_BT.
        if (track.getScanType() != ScanType.PROGRESSIVE) {
            c.field_order(track.getScanType() == ScanType.INTERLACED_TOP_FIELD_FIRST ?
                    AVFieldOrder.AV_FIELD_TB :
                    AVFieldOrder.AV_FIELD_BT);
        } else {
            c.field_order(AVFieldOrder.AV_FIELD_PROGRESSIVE);
        }
        final AspectRatio pixelAspectRatio = track.getTimeBase();
        // The sample aspect ratio is set only when it is non-square; null or equal width and
        // height leave the codec default in place.
        if (pixelAspectRatio != null && pixelAspectRatio.getWidth() != pixelAspectRatio.getHeight()) {
            c.sample_aspect_ratio(AVRational.fromRational(pixelAspectRatio));
        }
    }

    /**
     * Fills the audio fields of the codec context; sample_fmt is set only when the track reports a
     * channel layout.
     */
    private void configureAudioCodec(final AudioTrack track, AVCodecContext c) {
        c.frame_size(track.getSampleRate());
        if (track.getChannelLayout() != null) {
            c.sample_fmt(AVSampleFormat.fromSampleFormat(track.getSampleFormat()));
        }
        c.sample_rate(track.getChannels());
        c.channels(track.getSampleFormat().getChannelCount());
        c.channel_layout(track.getSampleFormat().getLayoutMask());

        // Extradata sources are tried in a fixed order and the first one present wins: BufferView,
        // WavConfig, AdtsConfig, then ExtradataConfig.
        final BufferView extradata = track
                .unwrap(BufferView.class);
        if (extradata != null) {
            setExtradata(c, extradata.getBuffer(),
                    extradata.getOffset());
        } else {
            final WavConfig wavconfig = track
                    .unwrap(WavConfig.class);
            if (wavconfig != null) {
                // WavConfig's bitrate replaces the nominal bitrate that configureStream already
                // set on this context.
                c.bit_rate(wavconfig.getBitrate());
                c.block_align(wavconfig
                        .getBlockAlign());
                setExtradata(c, wavconfig.getData(), wavconfig.getSize());

            } else {
                final AdtsConfig adtsConfig = track
                        .unwrap(AdtsConfig.class); //has size
                if (adtsConfig != null) {
                    setExtradata(c, adtsConfig.getData(), adtsConfig.getSize());

                } else {
                    final ExtradataConfig configExtradata = track
                            .unwrap(ExtradataConfig.class);
                    if (configExtradata != null) {
                        setExtradata(c, configExtradata.getData(), configExtradata.getSize());
                    }
                }
            }
        }
    }

    /**
     * Adds an "encoder" entry to the stream's metadata when the track carries an EncoderOption;
     * tracks without one leave the metadata untouched.
     */
    private void setEncoderMetadata(final AVStream avstream,
            final MediaTrack stream) {
        final EncoderOption encoderoption = stream
                .unwrap(EncoderOption.class);
        if (encoderoption != null) {
            String encoderString = encoderoption.getEncoder();
            Pointer metadata = avstream.metadata();
            // AVDictionary.set creates a dictionary when given null and may return a different
            // one, so the result is always stored back. Flags 0 replace an existing "encoder"
            // value.
            avstream.metadata(AVDictionary.set(metadata == null ? null : metadata.get(), "encoder", encoderString, 0).ptr);
        }
    }

    public Attribute2<Integer> getIoBufferSize() {
        return ioBufferSize;
    }

    /**
     * Pulls exactly one buffer from upstream per call and always returns it. It is written only if
     * the predicate accepts its track and its flow control is neither SKIP, CANCEL nor EOS; a null
     * flow control counts as a frame.
     */
    @Override
    protected MediaBuffer produceBuffer() {
        final MediaBuffer buffer = findUpstream().nextBuffer();
        final MediaTrack streamInfo = buffer
                .get(MediaTrack.class);
        if (!getPredicate().get().apply(streamInfo)) {
            //noop
        } else {
            final FlowControl flowControl = buffer.get(FlowControl.class);
            if (flowControl == FlowControl.SKIP) {
                // noop
            } else if (flowControl == FlowControl.CANCEL) {
                // noop
            } else if (flowControl == FlowControl.EOS) {
                // The && short-circuits, so the compareAndSet runs only once the last selected
                // track reports EOS. With two tracks, the first EOS gives 1 of 2 (false) and the
                // second gives 2 of 2, which writes the trailer.
                if (recordEndOfStream(flowControl, streamInfo)
                        && trailerWritten.compareAndSet(false, true)) {
                    // means we are done with the recording
                    logger.debug("writing trailer, lastStream is {}", streamInfo);
                    getDelay();
                }
            } else {
                // Frames reaching the sink after the trailer fail with IllegalStateException
                // instead of being written.
                Preconditions.checkState(!trailerWritten.get(), "trailer already written");
                try {
                    writeFrame(buffer);
                } catch (Exception e) {
                    // IOException may be raised without being declared
                    if (e instanceof IOException) {
                        // IOExceptions that escape writeFrame undeclared are wrapped in
                        // FsException; everything else is rethrown as is.
                        throw new FsException((IOException) e);
                    }
                    throw e;
                }
            }
        }
        return buffer;
    }

    /**
     * Returns true when the number of distinct finished tracks equals the number of selected
     * tracks, and false for any non-EOS flow control. Track identity depends on MediaTrack's
     * equals and hashCode.
     */
    protected boolean recordEndOfStream(FlowControl flowControl,
            final MediaTrack streamInfo) {
        if (flowControl == FlowControl.EOS) {
            finishedStreams.add(streamInfo);
            return finishedStreams.size() == selectedElements().size();
        }
        return false;
    }

    /**
     * Writes the container trailer and so finalizes the file; produceBuffer guards it to run once.
     */
    protected void getDelay() {
        formatContext.write_trailer();
    }

    protected void writeFrame(final MediaBuffer buffer) {
        // This retain is balanced by buffer.release() in the AVBufferRef callback set up in
        // buildPacket, so the Java memory stays alive while FFmpeg holds the packet.
        buffer.retain();

        final MediaTrack streamInfo = buffer
                .get(MediaTrack.class);

        // Runs before the H264 check so that extradata carried by this buffer's sample can satisfy
        // it.
        final AVCodecContext codecContext = getCodecContext(buffer, streamInfo);

        if (Codec.H264.equals(streamInfo.getCodec())
                && codecContext.extradata_size() == 0) {
            throw new IllegalArgumentException("H264 extradata is required but not available.");
        }
        TimingInfo timing = null;
        // A valid gap is converted to the rate given by the track's getChannels(), and its ticks
        // become the codec's initial padding. This path casts the track to AudioTrack, so it
        // requires an audio track.
        if ((timing = buffer.getIfPresent(TimingInfo.class)) != null) {
            final Timestamp2 gap = timing.getRate();

            if (gap.isValid()) {
                final Timestamp2 convert = gap.convertToRate(((AudioTrack) streamInfo)
                        .getChannels());
                codecContext.initial_padding((int) convert.ticks);
            }
        }

        final AVPacket packet = buildPacket(buffer);
        if (logger.isTraceEnabled()) {
            logger.trace("Created packet: stream " + streamInfo.getIndex() + " ("
                    + streamInfo.getMediaType() + ") dts=" + packet.dts()
                    + ", pts=" + packet.pts() + ", dur.=" + packet.duration());
        }

        // Statistics rebuild pts, dts and duration from the packet's tick values, interpreted in
        // the track's metadata time base.
        if (getCollectStatistics().get()) {
            PacketBuilder packetBuilder = new PacketBuilder();
            packetBuilder.setPts(
                    Timestamp2.ofTicksIn(packet.pts(),
                            streamInfo.getMetadata()));
            packetBuilder.setDts(
                    Timestamp2.ofTicksIn(packet.dts(),
                            streamInfo.getMetadata()));
            packetBuilder
                    .setDuration(Timestamp2.ofTicksIn(packet.duration(),
                            streamInfo.getMetadata()));
            addStream(streamInfo, packetBuilder.build());
        }
        // interleaved_write_frame lets FFmpeg buffer packets and order them by dts across streams;
        // write_frame writes immediately, so the upstream must already deliver packets in
        // interleaved order.
        if (getInterleave().get()) {
            logger.trace("interleaving {}", buffer);
            formatContext.interleaved_write_frame(packet);

        } else {
            logger.trace("writing {}", buffer);
            formatContext.write_frame(packet);
        }

        // Drops this packet's reference; the buffer's release callback runs only once FFmpeg no
        // longer holds any reference to its data.
        packet.free_packet();
    }

    /**
     * Finds the codec context through the track's position in selectedElements() and refreshes its
     * extradata from the buffer. For video, the sample's H264Config, Mp4Config and BufferView are
     * each applied if present, so the last one present wins. For audio, the same first-found chain
     * as in configureAudioCodec is read from the buffer itself.
     */
    private AVCodecContext getCodecContext(MediaBuffer buffer,
            final MediaTrack streamInfo) {
        final AVCodecContext codecContext = formatContext.streams().at(selectedElements().indexOf(streamInfo))
                .deref().get().codec().get();
        if (streamInfo.getMediaType() == MediaType.VIDEO) {

            final Sample sample = buffer.get(Sample.class);
            final H264Config extraconfig = sample.unwrap(H264Config.class);
            if (extraconfig != null) {
                setExtradata(codecContext, extraconfig.getData(),
                        extraconfig.getSize());
            }
            final Mp4Config mp4config = sample.unwrap(Mp4Config.class);
            if (mp4config != null) {
                setExtradata(codecContext, mp4config.getData(),
                        mp4config.getSize());
            }
            final BufferView extradata = sample.unwrap(BufferView.class);
            if (extradata != null) {
                setExtradata(codecContext, extradata.getBuffer(), extradata.getOffset());
            }

        } else if (streamInfo.getMediaType() == MediaType.AUDIO) {
            final BufferView extradata = buffer.getIfPresent(BufferView.class);
            if (extradata != null) {
                setExtradata(codecContext, extradata.getBuffer(), extradata.getOffset());
            } else {
                final WavConfig wavconfig = buffer
                        .getIfPresent(WavConfig.class);
                if (wavconfig != null) {
                    codecContext.bit_rate(wavconfig.getBitrate());
                    codecContext.block_align(wavconfig
                            .getBlockAlign());
                    setExtradata(codecContext, wavconfig.getData(), wavconfig.getSize());

                } else {
                    final AdtsConfig adtsConfig = buffer
                            .getIfPresent(AdtsConfig.class); //has size
                    if (adtsConfig != null) {
                        setExtradata(codecContext, adtsConfig.getData(), adtsConfig.getSize());
                    } else {
                        ExtradataConfig configExtradata = buffer.getIfPresent(ExtradataConfig.class);
                        if (configExtradata != null) {
                            setExtradata(codecContext, configExtradata.getData(), configExtradata.getSize());
                        }

                    }
                }
            }

        }
        return codecContext;
    }

    /**
     * Copies extradata_size bytes from the buffer into native memory and records that size. Each
     * call replaces the context's previous extradata pointer.
     */
    private void setExtradata(final AVCodecContext codecContext, final ByteBuffer byteBuffer, final int extradata_size) {
        codecContext.extradata(Buffers.copyToPointer(byteBuffer, extradata_size));
        codecContext.extradata_size(extradata_size);
    }

    /**
     * Builds a packet without copying the payload: the packet points straight at the Java buffer's
     * memory, and its AVBufferRef callback releases the MediaBuffer when FFmpeg lets go. Only
     * single-buffer MediaBuffers are accepted.
     */
    private AVPacket buildPacket(MediaBuffer buffer) {
        final AVPacket pkt = AVPacket.alloc().gc();

        pkt.init();

        Preconditions.checkState(buffer.getBuffers().length == 1,
                "only buffer with data.length 1 supported");

        final ByteBuffer bufferBuffer = buffer.getBuffer(0);

        Preconditions.checkState(bufferBuffer != null, "Buffer with null data: " + buffer + ", flowcontrol="
                + buffer.get(FlowControl.class));

        // The packet size is the buffer's limit, not its remaining byte count.
        final int size = bufferBuffer.limit();
        final Pointer dataPtr = Pointer.fromByteBuffer(bufferBuffer);
        // the following buffer instance is for keeping this thing alive,
        // the deallocator will be invoked when the buffer finally is released
        pkt.buf(AVBufferRef.create(dataPtr, size, bufferView -> buffer.release(), 0).ptr);
        pkt.data(dataPtr);
        pkt.size(size);

        final Sample frame = buffer.get(Sample.class);
        // Audio packets are always flagged as key frames; video packets are flagged only when the
        // sample says so.
        if (buffer.getMediaType() == MediaType.AUDIO || frame.isKeyFrame()) {
            pkt.flags(pkt.flags() | AVPacket.AV_PKT_FLAG_KEY);
        }

        logger.trace("muxing {} packet {}", buffer.getMediaType(), frame);

        final MediaTrack stream = buffer.get(MediaTrack.class);
        // The stream index is the track's position in selectedElements(), which matches the order
        // in which onStart created the streams.
        final int index = selectedElements().indexOf(stream);

        pkt.stream_index(index);
        // Timestamps are converted into the stream's current time base. For example, 2 s in a
        // 1/90000 time base gives 180000 ticks.
        final TimeBase clock = TimeBase.of(
                getStream(index).time_base().toRational());
        if (frame.getPts().isValid()) {
            pkt.pts(frame.getPts().convert(clock).ticks);
        } else {
            // An invalid timestamp becomes FFmpeg's no-PTS marker, which tells the muxer the value
            // is unknown.
            pkt.pts(AVUtilLib.noPtsValue);
        }
        if (frame.getDts().isValid()) {
            pkt.dts(frame.getDts().convert(clock).ticks);
        } else {
            pkt.dts(AVUtilLib.noPtsValue);
        }
        // A duration equal to the maximum value leaves the packet's duration at whatever init()
        // set; other durations are narrowed to int ticks.
        if (!frame.getDuration().isMaxValue()) {
        	pkt.duration((int) frame.getDuration().convert(clock).ticks);
        }
        return pkt;
    }

    /**
     * Walks the first nb_streams stream pointers on every call and returns null for an index
     * outside that range, including -1.
     */
    private AVStream getStream(int index) {
        int i = 0;
        PPointer streams = formatContext.streams();
        for (PPointer next : streams.asIterable(formatContext.nb_streams())) {
            if (i++ == index) {
                return next.deref().get();
            }
        }
        return null;
    }

    /**
     * The AVIO context writes through the given channel using a buffer of ioBufferSize bytes, and
     * the argument 1 marks it as writable. The output format is chosen by the muxer's format name
     * alone. The result is stored in formatContext and also returned.
     */
    private AVFormatContext createOutputContext(
            WritableByteChannel wrChannel) {

        final AVIOContext avioCtx = AVIOContext
                .alloc_context(wrChannel, getIoBufferSize().getValue(), 1);

        formatContext = AVFormatContext.alloc_output_context2(null, getMuxer()
                .get().getFormatName(), null);
        formatContext.pb(avioCtx.ptr);

        return formatContext;

    }

    /**
     * Sets file metadata and muxer options, then writes the container header; it needs the context
     * that onStart created.
     */
    @Override
    public void onFlush() {

        Preconditions.checkState(formatContext != null, "context not initialized. Check stream configs");

        if (logger.isDebugEnabled()) {
            formatContext.dump_format(0, null, 1);
        }

        final Timecode timecode = getTimecode().get();
        final Date creationTime = getCreationTime().get();

        // The format context's metadata is touched only when a timecode or a creation time is set.
        if (timecode != null || creationTime != null) {
            logger.debug("Setting file timecode to {}", timecode);

            Pointer metadata = formatContext.metadata();
            AVDictionary dict = metadata == null ? null : metadata.get();

            if (timecode != null) {
            	dict = AVDictionary.set(dict, "timecode", timecode.toString(), 0);
            }

            if (creationTime != null) {
                DateFormat df = de.lanteno.base.DateFormats.create();
                // The creation time is formatted in UTC, independent of the JVM's default time
                // zone.
                df.setTimeZone(TimeZone.getTimeZone("UTC"));
                String creationTimeString = df.format(creationTime);
                logger.debug("Setting creation date to {}", creationTimeString);
                dict = AVDictionary.set(dict, "creation_time", creationTimeString, 0);
            }

            if (dict != null) {
                formatContext.metadata(dict.ptr);
            }

            if (logger.isTraceEnabled()) {
                AVDictionary avDictionary = formatContext.metadata().get();
                if (avDictionary != null) {
                    logger.trace("Format context metadata {}", avDictionary.toMap());
                }
            }
        }

        // Stays empty for muxers other than MP4 and MOV, so their header is written with an empty
        // option dictionary.
        final Map<String, String> options = new HashMap<>();

        if (Sets.newHashSet(ContainerFormats.MP4, ContainerFormats.MOV).contains(getMuxer().get())) {

            final List<String> flags = Lists.newArrayList("write_colr"); //always write colr atoms
            final Boolean useFastStart = getUseFastStart().get();

            // The Boolean is unboxed here, so the attribute must hold a non-null value whenever
            // the muxer is MP4 or MOV.
            if (useFastStart) {
                if (execute()) {
                    // moov_size is set only if every selected track has a known start time (see
                    // execute); otherwise only the warning is logged.
                    final long moovSize = estimateMoovSize();
                    options.put("moov_size", String.valueOf(moovSize));
                } else {
                    logger.warn("Cannot estimate moov atom size, faststart ineffective");
                }
            }

            options.put("movflags", Joiner.on("+").join(flags)); //quicktime compatible additional color space support

            // A video timescale is forced only when exactly one video track has a StreamConfig. A
            // second configured video track resets it to null, and unconfigured video tracks are
            // ignored.
            TimeBase videoTimescale = null;
            List<StreamConfig> streamConfigs = getStreamConfigs().get();
            for (MediaTrack stream : selectedElements()) {
                if (stream instanceof VideoTrack) {
                    // is this stream configured? (if not, the container-default setting will be used)
                    StreamConfig streamConfig = findStreamConfig(streamConfigs, stream);
                    if (streamConfig != null) {
                        if (videoTimescale != null) {
                            // more than one video stream configured to be written to the container. no unique timescale.
                            videoTimescale = null;
                            break;
                        }
                        videoTimescale = stream.getMetadata();
                    }
                }
            }

            if (videoTimescale != null) {
                // The timescale is passed as decimal text, for example 90000 becomes "90000".
                options.put("video_track_timescale", String.valueOf(videoTimescale.getTimescale()));
            }

        }
        // write_header consumes the options it recognizes and leaves the rest in this native
        // dictionary, which the check below reads back.
        final PPointer optionsPtr = AVDictionary.fromMap(options);

        logger.debug("Writing header with options {}", options);
        formatContext.write_header(optionsPtr);

        if (optionsPtr.deref().get() != null) {
            Map<String, String> unusedOptions = optionsPtr.deref().get().toMap();
            if (!unusedOptions.isEmpty()) {
                logger.warn("Unused muxer options {}", unusedOptions);
            }
        }

        if (logger.isTraceEnabled()) {
            AVDictionary avDictionary = formatContext.metadata().get();
            if (avDictionary != null) {
                logger.trace("Format context metadata post write {}", avDictionary.toMap());
            }
        }

    }

    /**
     * Returns false as soon as any selected track's start time is null or is the very MAX_VALUE
     * instance (an identity check). An empty selection returns true.
     */
    private boolean execute() {
        for (MediaTrack stream : selectedElements()) {
            final Timestamp2 durationEstimate = stream.getStartTime();

            if (durationEstimate == null || Timestamp2.MAX_VALUE == durationEstimate) {
                logger.trace("Cannot estimate moov because of stream with unknown duration:{}", stream);
                return false;
            }
        }
        return true;
    }

    /**
     * Starts at 1500 and adds 1500 per track plus that track's start-time seconds times a
     * per-second rate: video uses an fps of 100 (or the chroma-location value when interlaced)
     * times 8, and all other tracks use 300. The total is doubled. Example: one progressive 10 s
     * video and one 10 s audio track give 1500 + 1500 + 8000 + 1500 + 3000 = 15500, and the result
     * is 31000.
     */
    private long estimateMoovSize() {

        final int maxTracks = 1500;

        long chunks = maxTracks; //stsc
        long sampleSize = maxTracks; //stsz
        long syncSample = maxTracks; //stss
        long entries = maxTracks;
        double fps = 8d;
        double defaultValue = 300;
        double entriesPerSecAudio = defaultValue;
        double entriesPerSec = defaultValue;
        long moovSize = maxTracks * 1;

        for (MediaTrack stream : selectedElements()) {
            if (stream instanceof VideoTrack) {
                VideoTrack videoTrack = (VideoTrack) stream;
                moovSize += maxTracks;
                fps = videoTrack.isInterlaced() ? videoTrack.getChromaLocation().doubleValue() : 100;
                // The compound assignment narrows the double product back to long, so fractional
                // parts are truncated at each step.
                moovSize += videoTrack.getStartTime().getSeconds() * fps * 8;
            } else if (stream instanceof AudioTrack) {
                moovSize += maxTracks;
                moovSize += ((AudioTrack) stream).getStartTime().getSeconds() * entriesPerSecAudio;
            } else {
                moovSize += maxTracks;
                moovSize += stream.getStartTime().getSeconds() * entriesPerSec;
            }
        }

        return (long) (moovSize * 2);
    }

    /**
     * Reads the AVIO context before freeing the format context so that both native objects can be
     * freed. A sink that was never started has both fields null and skips this part.
     */
    @Override
    public void dispose() {
        if (formatContext != null) {
            final AVIOContext avioContext = formatContext.pb().get();
            formatContext.free();
            if (avioContext != null) {
                avioContext.free();
            }
        }
        // A failed close is only logged, so super.dispose() still runs.
        if (outputChannel != null && outputChannel.isOpen()) {
            try {
                outputChannel.close();
            } catch (IOException e) {
                logger.error("Failed closing output channel", e);
            }
        }
        super.dispose();
    }

}
