/*
 * Writes media buffers from upstream as packets into one output channel through libavformat.
 * linkSelectors opens the output first, with a channel, an AVIOContext on it and an output
 * AVFormatContext, and then adds one AVStream per entry of getStreams(), in list order, so a
 * stream's list position is its muxer stream index. produce then passes buffers through and sends
 * the data-carrying ones to writePacket, which writes the header on the first packet, rescales
 * timestamps into the muxer stream's time base and writes the packet. Atomic flags let the header,
 * the trailer and the H.264/HEVC extradata check run at most once. dispose frees the native
 * contexts and closes the channel.
 */
package de.lanteno.ffmpeg.pipeline;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import de.lanteno.attribute.Attribute2;
import de.lanteno.attribute.AttributeFactory;
import de.lanteno.base.DateFormats;
import de.lanteno.ffmpeg.ContainerFormats;
import de.lanteno.ffmpeg.jni.NativeBufferUtils;
import de.lanteno.ffmpeg.jni.avcodec.AVCodec;
import de.lanteno.ffmpeg.jni.avcodec.AVCodecContext;
import de.lanteno.ffmpeg.jni.avcodec.AVCodecID;
import de.lanteno.ffmpeg.jni.avcodec.AVCodecParameters;
import de.lanteno.ffmpeg.jni.avcodec.AVFieldOrder;
import de.lanteno.ffmpeg.jni.avcodec.AVPacket;
import de.lanteno.ffmpeg.jni.avcodec.FFProfile;
import de.lanteno.ffmpeg.jni.avformat.AVFormatContext;
import de.lanteno.ffmpeg.jni.avformat.AVFormatLib;
import de.lanteno.ffmpeg.jni.avformat.AVIOContext;
import de.lanteno.ffmpeg.jni.avformat.AVStream;
import de.lanteno.ffmpeg.jni.avutil.AVColorPrimaries;
import de.lanteno.ffmpeg.jni.avutil.AVColorRange;
import de.lanteno.ffmpeg.jni.avutil.AVColorSpace;
import de.lanteno.ffmpeg.jni.avutil.AVColorTransferCharacteristic;
import de.lanteno.ffmpeg.jni.avutil.AVDictionary;
import de.lanteno.ffmpeg.jni.avutil.AVMediaType;
import de.lanteno.ffmpeg.jni.avutil.AVPixelFormat;
import de.lanteno.ffmpeg.jni.avutil.AVRational;
import de.lanteno.ffmpeg.jni.avutil.AVSampleFormat;
import de.lanteno.ffmpeg.jni.avutil.AVUtilLib;
import de.lanteno.ffmpeg.sidedata.DataProvider;
import de.lanteno.content.ByteUnit;
import de.lanteno.content.IoSource;
import de.lanteno.content.ResourceException;
import de.lanteno.content.WriteOption;
import de.lanteno.jni.PPointer;
import de.lanteno.jni.Pointer;
import de.lanteno.jni.STDLib;
import de.lanteno.media.av.AspectRatio;
import de.lanteno.media.codec.ContainerFormat;
import de.lanteno.media.codec.ChannelLayout;
import de.lanteno.media.av.Codec2;
import de.lanteno.media.av.FourCC;
import de.lanteno.media.av.FrameRate;
import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.av.MediaType;
import de.lanteno.media.av.PixelFormat;
import de.lanteno.media.av.MediaFormat;
import de.lanteno.media.av.prores.ProResProfile;
import de.lanteno.media.av.pipeline.AbstractMuxerElement;
import de.lanteno.media.av.pipeline.StreamConfig;
import de.lanteno.media.av.pipeline.StreamGraph;
import de.lanteno.media.av.pipeline.flowcontrol.FlowControl;
import de.lanteno.media.av.streams.AudioStream;
import de.lanteno.media.av.streams.ChunkIndex;
import de.lanteno.media.av.streams.Sample;
import de.lanteno.media.av.streams.Stream2;
import de.lanteno.media.av.streams.VideoStream;
import de.lanteno.media.av.container.impl.PacketBuilder;
import de.lanteno.media.av.stream.properties.AudioConfigData;
import de.lanteno.media.av.stream.properties.AudioExtradata;
import de.lanteno.media.av.stream.properties.EncoderInfo;
import de.lanteno.media.av.stream.properties.H264ConfigData;
import de.lanteno.media.av.stream.properties.H264ParameterSets;
import de.lanteno.media.av.stream.properties.HevcConfigData;
import de.lanteno.media.av.stream.properties.WaveFormatData;
import de.lanteno.media.av.time.TimeBase;
import de.lanteno.media.av.time.TimeValue;
import de.lanteno.media.av.time.Timecode;

import java.io.IOException;
import java.io.UncheckedIOException;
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

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MuxerSink extends AbstractMuxerElement
{

    private final Logger logger2 = LoggerFactory.getLogger(getClass().getName());

    /**
     * Output context created in openOutput; null until then, and openOutput refuses to run while
     * it is set.
     */
    private AVFormatContext formatContext;
    /**
     * Custom IO context that routes libavformat's writes into outputChannel; it is attached to
     * formatContext through pb().
     */
    private Pointer<AVIOContext> ioContext;
    /**
     * Size of the AVIOContext buffer in bytes, read once in openOutput; it defaults to 4 KiB,
     * which is 4096 bytes.
     */
    private Attribute2<Integer> ioBufferSize;
    /**
     * Streams that have sent EOS; being a set, a repeated EOS from the same stream is counted
     * once.
     */
    private Set<Stream2> finishedStreams = new HashSet<Stream2>();
    private WritableByteChannel outputChannel;
    /**
     * Set once the trailer has been written; after that, any packet fails the state check in
     * produce.
     */
    private AtomicBoolean trailerWritten = new AtomicBoolean(false);
    /**
     * Set when the first packet arrives, just before writeHeader, so the header is written at most
     * once.
     */
    private AtomicBoolean headerWritten = new AtomicBoolean(false);
    /**
     * Guards the H.264/HEVC extradata check so it runs only on the first video buffer of any
     * stream.
     */
    private AtomicBoolean extradataChecked = new AtomicBoolean(false);



    public MuxerSink()
    {
        // The attribute is registered on this element, so it can be changed before linking;
        // openOutput reads its value at that point.
        this.ioBufferSize = AttributeFactory.create(
            "ioBufferSize",
            (int)ByteUnit.KIBIBYTES.toBytes(4d),
            false,
            Integer.class,
            this);
    }

    @Override
    protected void linkSelectors()
    {
        // Linking needs an output; without one this throws NullPointerException before any native
        // state is made.
        Preconditions.checkNotNull(getOutput().getValue(), "No output set for muxer sink");

        // With no muxer set and an IoSource output, the container format is derived from the path
        // part of the output's URI.
        if (getMuxer().getValue() == null && getOutput().getValue() instanceof IoSource) {
            getMuxer().setValue(ContainerFormats.findByType(ContainerFormat.forPath(((IoSource)getOutput().getValue()).toUri().getPath())));
        }

        Preconditions.checkNotNull(getMuxer().getValue(), "No muxer set for muxer sink");
        // Must come before the stream loop, because configureStream adds streams to the
        // formatContext that openOutput creates.
        openOutput();

        final ImmutableList<Stream2> streams = getStreams();
        final StreamGraph graph = getStreamView();
        for (final Stream2 mediaStream : streams) {
            // Every stream needs a matching config; a missing one aborts linking with
            // NullPointerException naming the stream.
            final StreamConfig config = findConfig(getStreamConfigs().getValue(), mediaStream);
            Preconditions.checkNotNull(config, "stream %s not configured", mediaStream);
            // Streams are added in getStreams() order, which later lets writePacket and
            // getCodecParameters use indexOf as the muxer stream index.
            configureStream(config, mediaStream);
            graph.passThrough(mediaStream);
        }
    }

    private void openOutput()
    {
        // Both checks make openOutput run once per element; a second call throws
        // IllegalStateException.
        Preconditions.checkState(this.formatContext == null);
        Preconditions.checkState(this.outputChannel == null);
        // getWriteOption() yields a WriteOption here; only null or OVERWRITE are accepted.
        WriteOption opt = getWriteOption().getValue();
        if ((opt != null) && (opt != WriteOption.OVERWRITE)) {
            throw new IllegalStateException("Unsupported write option "+opt);
        }
        try {
            // Only UncheckedIOException is turned into ResourceException; other runtime exceptions
            // pass through unchanged.
            this.outputChannel = getOutput().getValue().openChannel(opt);
        } catch (UncheckedIOException e) {
            throw new ResourceException(e);
        }
        Preconditions.checkNotNull(this.outputChannel, "no output channel configured");
        this.ioContext = AVIOContext.alloc_context(
            this.outputChannel,
            this.getIoBufferSize().getValue(),
            1).ptr;
        // The format is chosen by the muxer's display name alone, with no file name, since the
        // output goes through the custom IO context.
        this.formatContext = AVFormatContext.alloc_output_context2(
            null,
            getMuxer().getValue().getDisplayName(),
            null);
        // Without this attachment libavformat would have no IO context to write to.
        this.formatContext.pb(this.ioContext);
    }

    private void configureStream(final StreamConfig config, final Stream2 mediaStream)
    {
        this.logger2.debug("Configuring stream {} with config {}",mediaStream,config);

        // The codec ID comes from the stream's codec type; the V210 case below is the only
        // override.
        AVCodecID avCodecID = AVCodecID.fromCodec(mediaStream.getCodecType());
        // The cast assumes a raw-video stream is a VideoStream. Raw video in V210 layout gets its
        // own codec ID, and configureVideo then leaves the pixel format unset.
        if ((avCodecID == AVCodecID.AV_CODEC_ID_RAWVIDEO) &&
            (((VideoStream)mediaStream).getPixelFormat() == PixelFormat.V210)) {
            avCodecID = AVCodecID.AV_CODEC_ID_V210;
        }

        // new_stream appends, so the n-th call creates stream index n, matching the position in
        // getStreams().
        final AVStream stream = this.formatContext.new_stream(
            AVCodec.find_encoder(avCodecID));
        setStreamMetadata(stream, mediaStream);

        final AVCodecParameters parameters = stream.codecpar().get();
        parameters.codec_id(avCodecID);
        final FourCC fourCC = config.getFourCC().getValue();
        if (fourCC != null) {
            // A requested FourCC becomes the codec tag, and compliance is lowered to unofficial so
            // the muxer accepts tags it would otherwise reject.
            parameters.codec_tag(fourCC);
            this.formatContext.strict_std_compliance(AVCodecContext.FF_COMPLIANCE_UNOFFICIAL);
            this.logger2.debug("Requesting fourCC {}", fourCC);
        }
        final MediaType mediaType = mediaStream.getMediaType();
        parameters.codec_type(AVMediaType.fromMediaType(mediaType));

        // A time base from the config wins over the stream's own. The native rational is freed in
        // finally whether or not the setter throws.
        final AVRational rational = AVRational.createFromRational(
            (config.getTimeBase().getValue() != null ? config.getTimeBase().getValue() : mediaStream.getTimeBase()).toIntRational());
        try {
            stream.time_base(rational);
        } finally {
            STDLib.freeStruct(rational);
        }

        final Long nominalBitrate = config.getNominalBitrate().getValue();
        // When no nominal bitrate is configured, mediaStream.getBitRate() is used.
        parameters.bit_rate((int) (nominalBitrate != null ? nominalBitrate : mediaStream.getBitRate()));

        // Media types other than audio and video get only codec ID, type, tag, time base and bit
        // rate.
        if (MediaType.AUDIO == mediaType) {
            configureAudio((AudioStream) mediaStream, stream, parameters);
        } else if (MediaType.VIDEO == mediaType) {
            configureVideo((VideoStream) mediaStream, stream, parameters);
        }
        if (MediaType.VIDEO == mediaType) {
            this.logger2.debug("codec id: {}", parameters.codec_id());
            this.logger2.debug("timebase: {}", stream.time_base());
            this.logger2.debug("pix_fmt: {}", parameters.format());
            this.logger2.debug("width/height: {}/{}", parameters.width(), parameters.height());
            this.logger2.debug("sample_aspect_ratio: {}", parameters.sample_aspect_ratio());
            this.logger2.debug("field_order: {}", parameters.field_order());
            this.logger2.debug("bit_rate: {}", parameters.bit_rate());
        }
    }

    private void configureVideo(final VideoStream video, final AVStream stream,
        final AVCodecParameters parameters)
    {
        // Width and height are copied as they are; codecpar gets no cropping or padding here.
        parameters.width(video.getWidth());
        parameters.height(video.getHeight());
        final PixelFormat pixelFormat = video.getPixelFormat();
        if (pixelFormat != PixelFormat.V210) {
            // The program's pixel format is mapped to FFmpeg's enum value; V210 is skipped because
            // its layout is carried by AV_CODEC_ID_V210.
            parameters.format(AVPixelFormat.fromPixelFormat(pixelFormat).value());
        }
        final FrameRate frameRate = video.getFrameRate();
        final FrameRate avgFrameRate = video.getAvgFrameRate();
        // For fixed-frame-rate video the time base from the config, set in configureStream, is replaced
        // by the getFrameRate() ratio.
        if (video.isFixedFrameRate()) {
            // Example: a fixed 25 fps stream whose frame-rate time base is 1/25 gets stream time
            // base 1/25, whatever the config asked for.
            final AVRational rational = AVRational.createFromRational(frameRate.getTimeBase().toIntRational());
            try {
                stream.time_base(rational);
            } finally {
                STDLib.freeStruct(rational);
            }
        }
        // Fixed-frame-rate streams without avgFrameRate take the frame rate from getFrameRate(); every other
        // stream takes it from avgFrameRate, and leaves avg_frame_rate unset without one.
        if (video.isFixedFrameRate() || avgFrameRate != null) {
            // The same native-struct handling as for the time base: the rational is freed in
            // finally after the setter.
            final AVRational rational = AVRational.createFromRational(avgFrameRate == null ? frameRate : avgFrameRate);
            try {
                stream.avg_frame_rate(rational);
            } finally {
                STDLib.freeStruct(rational);
            }
        }

        // Only for the QuickTime muxer do the listed alpha-carrying YUVA formats get 32 bits per
        // coded sample; other formats and containers keep the default.
        if (ContainerFormats.movFormat == getMuxer().getValue()) {
            if (Sets.newHashSet(PixelFormat.YUVA444P10BE, PixelFormat.YUVA444P10LE,
                PixelFormat.YUVA444P16LE).contains(pixelFormat)) {
                parameters.bits_per_coded_sample(32);
            }
        }

        // The four color properties are mapped one to one, with no check for unspecified values.
        parameters.color_primaries(AVColorPrimaries.fromColorPrimaries(video.getColorPrimaries()));
        parameters.color_range(AVColorRange.fromColorRange(video.getColorRange()));
        parameters.color_trc(AVColorTransferCharacteristic.fromColorTransferCharacteristic(video.getColorTransfer()));
        parameters.color_space(AVColorSpace.fromColorMatrix(video.getColorMatrix()));

        // For ProRes in MXF the profile is derived from the stream's FourCC. If the FourCC, the
        // ProRes profile or the FFmpeg profile cannot be resolved, the profile stays unset.
        if ((getMuxer().getValue() != null) && (ContainerFormats.mxfFormat.equals(getMuxer().getValue())) &&
            (Codec2.PRORES.equals(video.getCodec()))) {
            final FourCC fourCC = video.getFourCC();
            if (fourCC != null) {
                final ProResProfile codecProfile = ProResProfile.fromFourCC(fourCC.toString());
                if (codecProfile != null) {
                    final FFProfile profile = FFProfile.fromProfile(codecProfile);
                    if (profile != null) {
                        parameters.profile(profile.value());
                    }
                }
            }
        }

        // Extradata from stream properties, in order: for H.264 the config record wins over
        // parameter sets; HEVC accepts only its config record; any other codec uses a generic
        // DataProvider. getCodecParameters may overwrite this from the first sample.
        if (Codec2.H264.equals(video.getCodec())) {
            final H264ConfigData h264Config = video.unwrap(H264ConfigData.class);
            if (h264Config != null) {
                setExtradata(parameters, h264Config.getData());
            } else {
                final H264ParameterSets parameterSets = video.unwrap(H264ParameterSets.class);
                if (parameterSets != null) {
                    setExtradata(parameters, parameterSets.getData());
                }
            }
        } else if (Codec2.HEVC.equals(video.getCodec())) {
            final HevcConfigData hevcConfig = video.unwrap(HevcConfigData.class);
            if (hevcConfig != null) {
                setExtradata(parameters, hevcConfig.getData());
            }
        } else {
            final DataProvider dataProvider = video.unwrap(DataProvider.class);
            if (dataProvider != null) {
                setExtradata(parameters, dataProvider.getData());
            }
        }

        // Field order comes from getFieldInfo() only when the stream is interlaced; otherwise it
        // is progressive.
        if (video.isInterlaced()) {
            parameters.field_order(AVFieldOrder.fromFieldOrder(video.getFieldOrder()));
        } else {
            parameters.field_order(AVFieldOrder.AV_FIELD_PROGRESSIVE);
        }

        final AspectRatio aspectRatio = video.getPixelAspectRatio();
        // Sample aspect ratio is written only for non-square pixels, compared as numerator against
        // denominator; 16:15 is set, while 1:1 and also 2:2 leave the default.
        if ((aspectRatio != null) && (aspectRatio.getNumerator() != aspectRatio.getDenominator())) {
            final AVRational rational2 = AVRational.createFromRational(aspectRatio);
            try {
                parameters.sample_aspect_ratio(rational2);
            } finally {
                STDLib.freeStruct(rational2);
            }

        }
    }

    private void configureAudio(final AudioStream audio, final AVStream stream,
        final AVCodecParameters parameters)
    {

        // 1 is libavformat's default-track disposition flag, so every audio stream is marked as a
        // default track.
        stream.disposition(1);
        // Frame size is the number of audio frames per packet that the stream reports.
        parameters.frame_size(audio.getNumFramesPerPacket());
        if (audio.getSampleFormat() != null) {
            parameters.format(AVSampleFormat.fromSampleFormat(audio.getSampleFormat()).value());
        }
        parameters.sample_rate(audio.getSampleRate());
        // The program's channel layout is turned into a channel mask and then into the codecpar
        // channel layout.
        parameters.ch_layout().fromAudioChannelLayout(MediaFormat.fromId(ChannelLayout.toMask(audio.getChannelLayout())));

        // Only the first source found is used: DataProvider, then WaveFormatData, then
        // AudioConfigData, then AudioExtradata. WaveFormatData also replaces the bit rate set in
        // configureStream and sets block_align.
        final DataProvider dataProvider = audio.unwrap(DataProvider.class);
        if (dataProvider != null) {
            setExtradata(parameters, dataProvider.getData());
        } else if (audio.unwrap(WaveFormatData.class) != null) {
            final WaveFormatData waveFormat = audio.unwrap(WaveFormatData.class);
            parameters.bit_rate(waveFormat.getBitRate());
            parameters.block_align(waveFormat.getBlockAlign());
            final ByteBuffer extraData = waveFormat.getExtraData();
            setExtradata(parameters, extraData);
        } else if (audio.unwrap(AudioConfigData.class) != null) {
            setExtradata(parameters, audio.unwrap(AudioConfigData.class).getData());
        } else {
            final AudioExtradata audioExtradata = audio.unwrap(AudioExtradata.class);
            if (audioExtradata != null) {
                setExtradata(parameters, audioExtradata.getData());
            }
        }
    }

    /**
     * AVDictionary.set may return a new dictionary, so the pointer is carried between calls and
     * stored back only when one exists. reel_name comes from the sink's getReelName() attribute,
     * not from the stream.
     */
    private void setStreamMetadata(final AVStream stream, final Stream2 mediaStream)
    {
        // The encoder tag is written only when the stream carries EncoderInfo; otherwise only
        // reel_name may be added.
        final EncoderInfo encoderInfo = mediaStream.unwrap(EncoderInfo.class);
        Pointer pointer = stream.metadata();
        if (encoderInfo != null) {
            final String encoder = encoderInfo.getEncoder();
            pointer = AVDictionary.set(pointer == null ? null : (AVDictionary) pointer.get(), "encoder", encoder, 0).ptr;
        }
        final String reelName = getReelName().getValue();
        if (reelName != null) {
            pointer = AVDictionary.set(pointer == null ? null : (AVDictionary) pointer.get(), "reel_name", reelName, 0).ptr;
        }
        if (pointer != null) {
            stream.metadata(pointer);
        }
    }

    private Attribute2<Integer> getIoBufferSize()
    {
        return this.ioBufferSize;
    }

    @Override
    protected MediaBuffer produce()
    {
        // Each call pulls exactly one buffer from upstream and returns that same buffer on every
        // path, so it always flows on downstream.
        final MediaBuffer buffer = this.findUpstream().getBuffer();
        final Stream2 mediaStream = buffer.getMetadata(Stream2.class);
        // Streams rejected by the filter are not muxed; their buffers, EOS included, pass through
        // without being counted.
        if (!getFilters().getValue().apply(mediaStream)) {
            return buffer;
        }
        final FlowControl flowControl = buffer.getMetadata(FlowControl.class);
        // SKIP and CANCEL buffers carry no packet and are passed on without touching the muxer.
        if (flowControl == FlowControl.SKIP || flowControl == FlowControl.CANCEL) {
            return buffer;
        }
        if (flowControl == FlowControl.EOS) {
            // An EOS only counts toward the trailer; compareAndSet makes sure that even with
            // several callers write_trailer runs once.
            if (isLastStream(flowControl, mediaStream)) {
                if (this.trailerWritten.compareAndSet(false, true)) {
                    this.logger2.debug("writing trailer, lastStream is {}", mediaStream);
                    writeTrailer();
                }
            }
            return buffer;
        }
        // A data buffer after the trailer throws IllegalStateException instead of writing into a
        // finished file.
        Preconditions
            .checkState(!this.trailerWritten.get(), "trailer already written");
        try {
            writePacket(buffer);
            return buffer;
        } catch (IOException e) {
            // IOException from writing is wrapped as ResourceException so produce throws only
            // unchecked exceptions.
            throw new ResourceException(e);
        }
    }

    // The trailer is only written once every stream has reached EOS.
    private boolean isLastStream(final FlowControl flowControl, final Stream2 mediaStream)
    {
        // Example: with three streams, the third distinct EOS makes the set size 3 and returns
        // true; a repeated EOS leaves the size unchanged.
        if (flowControl == FlowControl.EOS) {
            this.finishedStreams.add(mediaStream);
            return this.finishedStreams.size() == getStreams().size();
        }
        return false;
    }

    // A muxer that got no packet has no header, and FFmpeg takes no trailer without one.
    void writeTrailer()
    {
        if (this.headerWritten.get()) {
            // Once the trailer is written the file is final; later packets fail the state check in
            // produce.
            this.formatContext.write_trailer();
        }
    }

    void writePacket(final MediaBuffer mediaBuffer) throws IOException
    {
        final Stream2 mediaStream = mediaBuffer.getMetadata(Stream2.class);

        if ((mediaBuffer.getMediaType() == MediaType.VIDEO)
            && this.extradataChecked.compareAndSet(false, true)) {
            // getCodecParameters first copies any extradata from this buffer's sample, so the
            // check sees codec configuration that only arrives in-band.
            final AVCodecParameters parameters = getCodecParameters(mediaBuffer, mediaStream);
            final Codec2 codec = mediaStream.getCodecType();
            // Only the first video buffer of any stream is checked; an H.264 or HEVC stream
            // without extradata then throws IllegalArgumentException and the packet is not
            // written.
            Preconditions.checkArgument(
                (Codec2.H264.equals(codec) || Codec2.HEVC.equals(codec)) == false
                    || parameters.extradata_size() > 0,
                "H264/HEVC extradata is missing");
        }

        // The header is written lazily on the first packet of any stream, after getCodecParameters
        // has copied extradata from that buffer's metadata into codecpar, so write_header sees it.
        // A ChunkIndex with a finite trim duration sets initial_padding in samples at the stream's sample
        // rate, e.g. 0.05 s at 48000 Hz gives 2400. The cast assumes a buffer carrying a
        // ChunkIndex belongs to an AudioStream.
        if (this.headerWritten.compareAndSet(false, true)) {
            final AVCodecParameters parameters = this.getCodecParameters(mediaBuffer, mediaStream);

            final ChunkIndex chunkIndex;
            if ((chunkIndex = mediaBuffer.findMetadata(ChunkIndex.class)) != null) {
                final TimeValue time = chunkIndex.getTrimDuration();
                if (time.isFinite()) {
                    parameters.initial_padding((int) time.convertTo(((AudioStream)mediaStream).getSampleRate()).ticks);
                }
            }
            writeHeader();
        }
        // A stream absent from getStreams() gives -1, and getStream then throws
        // IllegalArgumentException.
        final int indexOf = getStreams().indexOf(mediaStream);
        // The time base is read after the header is written, because libavformat may replace a
        // stream's time base while writing the header.
        final TimeBase timeBase = TimeBase.of(this.getStream(indexOf).time_base().toRational());
        // The program's packet form times the packet in its own stream's time base; the muxer's
        // stream gives the index and may have another time base.
        final AVPacket packet = AVPacket.allocFromMediaBuffer(mediaBuffer, mediaStream);
        packet.stream_index(indexOf);
        final TimeBase packetTimeBase = mediaStream.getTimeBase();
        // The no-PTS sentinel is left unchanged so the muxer still sees "unset". Example: pts
        // 90000 in time base 1/90000 is 1 s, which becomes 25 in time base 1/25.
        if (packet.pts() != AVUtilLib.noPtsValue) {
            packet.pts(TimeValue.of(packet.pts(), packetTimeBase).convertTo(timeBase).ticks);
        }
        if (packet.dts() != AVUtilLib.noPtsValue) {
            packet.dts(TimeValue.of(packet.dts(), packetTimeBase).convertTo(timeBase).ticks);
        }
        // Duration is rescaled without a sentinel check and narrowed to int.
        packet.duration((int) TimeValue.of(packet.duration(), packetTimeBase).convertTo(timeBase).ticks);

        try {
            if (this.logger2.isTraceEnabled()) {
                this.logger2.trace("Created packet: stream " + mediaStream.getTrackId() + " ("
                        + mediaStream.getMediaType() + ") dts=" + packet.dts() + ", pts=" + packet.pts()
                        + ", dur.=" + packet.duration());
            }
            // When getCollectStatistics() is true, each packet's pts, dts and duration are also recorded
            // through addPacket as TimeValues in the stream's time base.
            if (getCollectStatistics().getValue().booleanValue()) {
                final PacketBuilder builder = new PacketBuilder();
                // Statistics use the rescaled values in the muxer stream's time base, not the
                // program's original timestamps.
                builder.setPts(TimeValue.of(packet.pts(), timeBase));
                builder.setDts(TimeValue.of(packet.dts(), timeBase));
                builder.setDuration(TimeValue.of(packet.duration(), timeBase));
                addPacket(mediaStream, builder.build());
            }

            // getInterleave() selects interleaved_write_frame, which lets libavformat reorder packets
            // across streams, over a direct write_frame.
            if (getInterleave().getValue()) {
                this.logger2.trace("interleaving {}", mediaBuffer);
                this.formatContext.interleaved_write_frame(packet);
            } else {
                this.logger2.trace("writing {}", mediaBuffer);
                this.formatContext.write_frame(packet);
            }
        } finally {
            // The native packet is freed even when the write throws, so a failed write does not
            // keep the allocation.
            packet.free();
        }
    }

    private AVCodecParameters getCodecParameters(final MediaBuffer mediaBuffer, final Stream2 mediaStream)
    {
        // Resolves the muxer stream by the same indexOf mapping as writePacket and returns its
        // live codecpar, so changes go straight to the muxer.
        AVCodecParameters result = formatContext.streams()
            .getPointerAt(getStreams().indexOf(mediaStream))
            .get()
            .codecpar().get();
        // For video every source present is applied in turn, so the last one wins: DataProvider
        // over H264ParameterSets over HevcConfigData over H264ConfigData. A buffer without a
        // Sample changes nothing.
        if (mediaStream.getMediaType() == MediaType.VIDEO) {
            final Sample sample = mediaBuffer.findMetadata(Sample.class);
            if (sample != null) {
                final H264ConfigData h264Config = sample.unwrap(H264ConfigData.class);
                if (h264Config != null) {
                    setExtradata(result, h264Config.getData());
                }
                final HevcConfigData hevcConfig = sample
                    .unwrap(HevcConfigData.class);
                if (hevcConfig != null) {
                    setExtradata(result, hevcConfig.getData());
                }
                final H264ParameterSets parameterSets = sample
                    .unwrap(H264ParameterSets.class);
                if (parameterSets != null) {
                    setExtradata(result, parameterSets.getData());
                }
                final DataProvider dataProvider = sample.unwrap(DataProvider.class);
                if (dataProvider != null) {
                    setExtradata(result, dataProvider.getData());
                }
            }
        } else if (mediaStream.getMediaType() == MediaType.AUDIO) {
            // For audio only the first source found applies, and the buffer's own metadata is
            // searched, not a sample, in the same order as configureAudio.
            final DataProvider dataProvider = mediaBuffer.findMetadata(DataProvider.class);
            if (dataProvider != null) {
                setExtradata(result, dataProvider.getData());
            } else if (mediaBuffer.findMetadata(WaveFormatData.class) != null) {
                final WaveFormatData waveFormat = mediaBuffer.findMetadata(WaveFormatData.class);
                result.bit_rate(waveFormat.getBitRate());
                result.block_align(waveFormat.getBlockAlign());
                final ByteBuffer extraData = waveFormat.getExtraData();
                setExtradata(result, extraData);
            } else if (mediaBuffer.findMetadata(AudioConfigData.class) != null) {
                setExtradata(result, mediaBuffer.findMetadata(AudioConfigData.class).getData());
            } else {
                final AudioExtradata audioExtradata = mediaBuffer.findMetadata(AudioExtradata.class);
                if (audioExtradata != null) {
                    setExtradata(result, audioExtradata.getData());
                }
            }
        }

        return result;
    }

    /**
     * Copies the buffer into native memory for codecpar; the size is the buffer's limit, so bytes
     * up to the limit count from index 0 whatever the position. A null buffer fails at the latest
     * in limit().
     */
    private static void setExtradata(final AVCodecParameters parameters, final ByteBuffer byteBuffer)
    {
        Preconditions.checkNotNull(parameters);
        // Each call replaces the extradata pointer, so repeated calls leave the most recent data.
        parameters.extradata(NativeBufferUtils.copyToNative(byteBuffer));
        parameters.extradata_size(byteBuffer.limit());
    }

    @Nonnull
    private AVStream getStream(final int index)
    {
        final PPointer<AVStream> streams = this.formatContext.streams();
        // The loop is bounded by nb_streams, so a negative index or one at or past the stream
        // count reaches the exception.
        for (int i = 0; i < this.formatContext.nb_streams(); ++i) {
            if (i == index) {
                return streams.getPointerAt(i).get();
            }
        }
        throw new IllegalArgumentException("Invalid stream index: " + index);
    }

    private void writeHeader()
    {
        Preconditions
            .checkState(this.formatContext != null, "context not initialized. Check stream configs");
        if (this.logger2.isDebugEnabled()) {
            // The format dump goes through libavformat's own logging and only runs when debug
            // logging is on.
            this.formatContext.dump_format(0, null, 1);
        }

        // set global metadata
        final Timecode timecode = this.getTimecode().getValue();
        final Date date = this.getCreationTime().getValue();
        final String xmpData = this.getXmpData().getValue();
        // Global metadata is touched only when a timecode, date or XMP data is set; the XMP data
        // goes under the "xmp" key.
        if ((timecode != null) || (date != null) || (xmpData != null)) {
            this.logger2.debug("Setting file timecode to {}", timecode);
            // The existing dictionary, if any, is extended; each set that is kept may return a new
            // dictionary, which replaces the local reference.
            Pointer pointer = this.formatContext.metadata();
            AVDictionary dictionary = (pointer == null) ? null : (AVDictionary) pointer.get();
            if (timecode != null) {
                dictionary = AVDictionary.set(dictionary, "timecode",
                    timecode.toString(), 0);
            }
            if (date != null) {
                // The creation time is formatted in ISO form and always in UTC, whatever the JVM's
                // default zone.
                final DateFormat dateFormat = DateFormats.createIsoFormat();
                dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                final String string = dateFormat.format(date);
                this.logger2.debug("Setting creation date to {}", string);
                dictionary = AVDictionary.set(dictionary, "creation_time", string, 0);
            }
            // the libavformat encoder tag is removed again when a ProRes stream is present
            AVDictionary.set(dictionary, "encoder", AVFormatLib.version, 0);
            for (final Stream2 mediaStream : getStreams()) {
                if (mediaStream.getCodecType() == Codec2.PRORES) {
                    AVDictionary.set(dictionary, "encoder", null, 0);
                    break;
                }
            }
            if (xmpData != null) {
                dictionary = AVDictionary.set(dictionary, "xmp", xmpData, 0);
            }
            // The updated dictionary is stored back on the context, so write_header sees timecode,
            // creation time and XMP.
            this.formatContext.metadata(dictionary.ptr);
            if (this.logger2.isTraceEnabled()) {
                this.logger2.trace("Format context metadata {}", AVDictionary.avDictToMap(this.formatContext.metadata()));
            }
        }

        // set codec specific options
        final Map<String,String> opts = new HashMap<String,String>();
        // MP4 and QuickTime always get movflags write_colr. moov_size is added only when
        // getUseFastStart() is true and every stream has a known duration.
        if (Sets.newHashSet(ContainerFormats.mp4Format, ContainerFormats.movFormat).contains(getMuxer().getValue())) {
            // Further movflags can be added to this list; the join below makes "write_colr" for
            // one flag and "a+b" for two.
            final List<String> flags = Lists.newArrayList("write_colr");
            if (getUseFastStart().getValue().booleanValue()) {
                if (hasKnownDurations()) {
                    // moov_size reserves space for the moov atom at the start of the file, using
                    // the estimate from estimateMoovSize.
                    opts.put("moov_size", String.valueOf(estimateMoovSize()));
                } else {
                    this.logger2.warn("Cannot estimate moov atom size, faststart ineffective");
                }
            }
            opts.put("movflags", Joiner.on("+").join(flags));
            // video_track_timescale is set only when exactly one video stream has a config; a
            // second configured video stream resets it and ends the loop, so nothing is set.
            TimeBase timeBase = null;
            final List<StreamConfig> configs = getStreamConfigs().getValue();
            for (final Stream2 mediaStream : getStreams()) {
                if (!(mediaStream instanceof VideoStream)) {
                    continue;
                }
                final StreamConfig config = findConfig(configs, mediaStream);
                if (config == null) {
                    continue;
                }
                if (timeBase != null) {
                    timeBase = null;
                    break;
                }
                timeBase = config.getTimeBase().getValue() != null ? config.getTimeBase().getValue() : mediaStream.getTimeBase();
            }
            if (timeBase != null) {
                // The timescale is the time base's denominator, e.g. 1/25 gives 25 and 1001/30000
                // gives 30000.
                opts.put("video_track_timescale", String.valueOf(timeBase.getIntDenominator()));
            }
        }

        // write header and check options
        final PPointer options = PPointer.allocate(1L, AVDictionary.class);
        AVDictionary.setFromMap(options, opts);
        try {
            this.logger2.debug("Writing header with options {}", opts);
            this.formatContext.write_header(options);
            if ((options.getPointer() != null) && (options.getPointer().get() != null)) {
                final Map<String, String> map = AVDictionary.avDictToMap(options.getPointer());
                if (!map.isEmpty()) {
                    this.logger2.warn("Unused muxer options {}", map);
                }
            }
        } finally {
            // The leftover dictionary and the pointer cell are freed in finally, even when
            // write_header throws.
            AVDictionary.safeFree(options);
            STDLib.free(options);
        }
        if (this.logger2.isTraceEnabled()) {
            this.logger2.info("Format context metadata post write {}", AVDictionary.avDictToMap(this.formatContext.metadata()));
        }
    }

    private boolean hasKnownDurations()
    {
        for (final Stream2 mediaStream : getStreams()) {
            final TimeValue startTime = mediaStream.getStartTime();
            // Comparison with INDEFINITE is by identity; a null start time also counts as unknown,
            // and one such stream disables the moov size estimate.
            if ((startTime == null) || (TimeValue.INDEFINITE == startTime)) {
                this.logger2.trace("Cannot estimate moov because of stream with unknown duration:{}", mediaStream);
                return false;
            }
        }
        return true;
    }

    /**
     * Returns an upper estimate of the moov size in bytes. Start at 1500, then per track add 1500
     * plus seconds times a rate: video uses frame rate times 8, with 100 fps unless the frame rate is fixed
     * (then getFrameRate()); audio and others use 300 per second. The sum is tripled. Example: one
     * 10 s video without a fixed frame rate plus one 10 s audio track gives (1500 + 1500 + 8000 + 1500 + 3000) *
     * 3 = 46500.
     */
    private long estimateMoovSize()
    {
        final double sizeFactor = 3.0;
        final int videoTrackOverhead = 1500;
        final int audioTrackOverhead = 1500;
        final int otherTrackOverhead = 1500;
        final int baseOverhead = 1500;
        final double videoBytesFactor = 8.0;
        final double audioBytesPerSecond = 300.0;
        final double otherBytesPerSecond = 300.0;
        long startTime = 1500L;
        // Every stream adds its track overhead of 1500; only the per-second rate differs by stream
        // type.
        for (final Stream2 mediaStream : getStreams()) {
            if (mediaStream instanceof VideoStream) {
                final VideoStream video = (VideoStream) mediaStream;
                startTime += 1500L;
                // assumed frame rate when none is known
                double doubleValue = 100.0;
                if (video.isFixedFrameRate()) {
                    doubleValue = video.getFrameRate().doubleValue();
                }
                // The cast back to long after each stream drops the fraction at each step, not
                // only at the end.
                startTime = (long)(startTime + (video.getStartTime().getSeconds() * doubleValue * 8.0));
            } else if (mediaStream instanceof AudioStream) {
                startTime = (long)(startTime + 1500L + (((AudioStream) mediaStream).getStartTime().getSeconds() * 300.0));
            } else {
                startTime = (long)(startTime + 1500L + (mediaStream.getStartTime().getSeconds() * 300.0));
            }
        }
        // Tripling the sum keeps the estimate well above the expected size.
        return (long)(startTime * 3.0);
    }

    @Override
    public void dispose()
    {
        // The IO context is freed before the format context, and both fields take the value
        // safeFree returns.
        this.ioContext = AVIOContext.safeFree(this.ioContext);
        this.formatContext = AVFormatContext.safeFree(this.formatContext);
        // The channel is closed only if still open; a close failure is logged, not thrown, so
        // super.dispose still runs. No trailer is written here.
        if ((this.outputChannel != null) && (this.outputChannel.isOpen())) {
            try {
                this.outputChannel.close();
            } catch (IOException e) {
                this.logger2.error("Failed closing output channel", e);
            }
            this.outputChannel = null;
        }
        super.dispose();
    }
}
