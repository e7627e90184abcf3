/*
 * Muxes pipeline media buffers into an FFmpeg container through the avformat bindings. prepare
 * resolves the container format, allocates the output format context and, when an output is set,
 * an I/O context over its opened channel. It then creates one AVStream per stream config that
 * matches an input track and fills the codec parameters from that track. produce pulls each buffer
 * and writes the container header before the first frame. Each buffer becomes an AVPacket for the
 * stream at its config's index, and the trailer is written once every input track has sent EOS.
 * Atomic flags keep the header, the trailer and the one-time H.264/HEVC extradata check from
 * running twice, and dispose frees the native contexts and closes the channel.
 */
package de.lanteno.ffmpeg.pipeline;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import de.lanteno.attribute.Attribute2;
import de.lanteno.attribute.Attributes2;
import de.lanteno.base.DateFormats;
import de.lanteno.content.ByteUnit;
import de.lanteno.content.ChannelSource;
import de.lanteno.content.OutputSink;
import de.lanteno.content.ResourceException;
import de.lanteno.ffmpeg.ContainerFormats;
import de.lanteno.ffmpeg.FfmpegException;
import de.lanteno.ffmpeg.jni.NativeBuffers;
import de.lanteno.ffmpeg.jni.avcodec.AVCodec;
import de.lanteno.ffmpeg.jni.avcodec.AVCodecContext;
import de.lanteno.ffmpeg.jni.avcodec.AVCodecID;
import de.lanteno.ffmpeg.jni.avcodec.AVCodecLib;
import de.lanteno.ffmpeg.jni.avcodec.AVCodecParameters;
import de.lanteno.ffmpeg.jni.avcodec.AVFieldOrder;
import de.lanteno.ffmpeg.jni.avcodec.AVPacket;
import de.lanteno.ffmpeg.jni.avcodec.AVPacketSideData;
import de.lanteno.ffmpeg.jni.avcodec.AVPacketSideDataType;
import de.lanteno.ffmpeg.jni.avcodec.AVProfile;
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
import de.lanteno.ffmpeg.packet.DataProvider;
import de.lanteno.jni.IntPointer;
import de.lanteno.jni.Library;
import de.lanteno.jni.PPointer;
import de.lanteno.jni.Pointer;
import de.lanteno.jni.STDLib;
import de.lanteno.media.av.AspectRatio;
import de.lanteno.media.av.Codec2;
import de.lanteno.media.codec.ContainerFormat;
import de.lanteno.media.av.FourCC;
import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.av.FrameRate;
import de.lanteno.media.av.MediaType;
import de.lanteno.media.av.PixelFormat;
import de.lanteno.media.av.pipeline.MuxerElement;
import de.lanteno.media.av.pipeline.flow.FlowControl;
import de.lanteno.media.av.pipeline.StreamConfigurator;
import de.lanteno.media.av.pipeline.StreamSettings;
import de.lanteno.media.av.prores.ProResProfile;
import de.lanteno.media.av.stream.Picture;
import de.lanteno.media.av.stream.Source;
import de.lanteno.media.av.stream.TimeBase2;
import de.lanteno.media.av.stream.Track;
import de.lanteno.media.av.stream.VideoTrack;
import de.lanteno.media.av.builder.PacketBuilder;
import de.lanteno.media.av.metadata2.DataBlock;
import de.lanteno.media.av.metadata2.DataBuffer;
import de.lanteno.media.av.metadata2.DataChunk;
import de.lanteno.media.av.metadata2.DataFrame;
import de.lanteno.media.av.metadata2.DataPacket;
import de.lanteno.media.av.metadata2.Name;
import de.lanteno.media.av.metadata2.SizedBuffer;
import de.lanteno.media.av.time.RationalTime;
import de.lanteno.media.av.time.TimeBase;
import de.lanteno.media.av.time.Timecode;

import jakarta.annotation.Nonnull;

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
 * The AVStream index of a track equals the position of its stream config in streamConfigs. prepare
 * drops unmatched configs first and then creates streams in list order, and getQueue relies on
 * that match.
 */
public class FfmpegMuxerSink extends MuxerElement {

    private final Logger log = LoggerFactory.getLogger(getClass().getName());

    /**
     * Null until prepare calls produce2. produce2 refuses to run twice, and dispose frees the
     * context.
     */
    private AVFormatContext formatContext;
    /**
     * Set only when output() has a value; it stays null otherwise and is freed in dispose before
     * the format context.
     */
    private Pointer<AVIOContext> ioContext;
    /**
     * Size of the buffer handed to AVIOContext.alloc_context; the default is 4 KiB.
     */
    private Attribute2<Integer> ioBufferSize;
    /**
     * Tracks that have delivered EOS. Because it is a set, a repeated EOS from the same track does
     * not bring the trailer closer.
     */
    private Set<Track> finishedStreams = new HashSet<>();
    private WritableByteChannel outputChannel;
    private AtomicBoolean trailerWritten = new AtomicBoolean(false);
    private AtomicBoolean headerWritten = new AtomicBoolean(false);
    /**
     * Guards the H.264/HEVC extradata check so only the first video buffer runs it.
     */
    private AtomicBoolean extradataChecked = new AtomicBoolean(false);
    /**
     * This and the two fields after it are read only when the muxer is the HLS format, and are
     * passed as write_header options.
     */
    private Attribute2<String> hlsSegmentFilename;
    private Attribute2<String> hlsSegmentType;
    private Attribute2<String> hlsTime;
    /**
     * When set, it is copied into the format context's url with av_strdup.
     */
    private Attribute2<String> url;

    public FfmpegMuxerSink() {
        // ByteUnit converts 4.0 KiB to bytes, which is cast to int for the default buffer size.
        this.ioBufferSize = Attributes2.create("ioBufferSize", (int) ByteUnit.KIBIBYTES.toBytes(4.0), false, Integer.class, this);
        this.hlsSegmentFilename = Attributes2.create("hlsSegmentFilename", null, false, String.class, this);
        this.hlsSegmentType = Attributes2.create("hlsSegmentType", "mpegts", false, String.class, this);
        this.hlsTime = Attributes2.create("hlsTime", "2", false, String.class, this);
        this.url = Attributes2.create("url", null, false, String.class, this);
    }

    public Attribute2<String> getHlsSegmentFilename() {
        return hlsSegmentFilename;
    }

    public Attribute2<String> getHlsSegmentType() {
        return hlsSegmentType;
    }

    public Attribute2<String> getHlsTime() {
        return hlsTime;
    }

    public Attribute2<String> getUrl() {
        return url;
    }

    /**
     * Steps run in a fixed order: format resolution, context allocation in produce2, pruning of
     * configs, then stream creation. Stream creation needs the context, and getQueue needs the
     * pruned list.
     */
    @Override
    protected void prepare() {
        // When no muxer is set and the output is a ChannelSource, the container format is looked
        // up from the path of the output location.
        if ((muxer().getValue() == null) && (output().getValue() instanceof ChannelSource)) {
            muxer().setValue(ContainerFormats.findByType(ContainerFormat.fromPath(((ChannelSource) output().getValue()).getLocation().getPath())));
        }
        // Fails here if neither a muxer was set nor one could be found from the path.
        Preconditions.checkNotNull(muxer().getValue(), "No muxer set for muxer sink");

        produce2();

        ImmutableList<Track> streams = inputStreams();
        StreamConfigurator configurator = streamConfigurator();

        // Configs with no matching input track are removed before any stream is created, so list
        // positions line up with AVStream indexes.
        streamConfigs().getValue().removeIf(c -> findTrackForConfig(streams, c) == null);
        for (StreamSettings.StreamConfig streamConfig : streamConfigs().getValue()) {
            Track stream = findTrackForConfig(streams, streamConfig);
            configureStream(streamConfig, stream);
            configurator.keepStream(stream);
        }
    }

    private void produce2() {
        // Both checks fail on a second call without dispose, so the context is allocated only once
        // per prepared run.
        Preconditions.checkState(formatContext == null);
        Preconditions.checkState(outputChannel == null);
        OutputSink.OpenOption openOption = writeOption().getValue();
        // Only a null option or OVERWRITE is accepted; any other value throws.
        if (openOption != null && openOption != OutputSink.OpenOption.OVERWRITE) {
            throw new IllegalStateException("Unsupported write option " + openOption);
        }
        // The output context is allocated by the muxer's format name, with no output format or
        // file name passed.
        formatContext = AVFormatContext.alloc_output_context2(null, muxer().getValue().getFormatName(), null);
        String url = this.url.getValue();
        if (url != null) {
            formatContext.url(AVUtilLib.av_strdup(url));
        }
        // Without an output there is no channel and the context gets no pb here.
        if (output().getValue() != null) {
            try {
                outputChannel = output().getValue().open(openOption);
            } catch (IOException e) {
                // IOExceptions from opening the output are rethrown unchecked as
                // ResourceException.
                throw new ResourceException(e);
            }
            Preconditions.checkNotNull(outputChannel, "no output channel configured");
            // The pointer is kept in ioContext so dispose can free it separately from the format
            // context.
            ioContext = AVIOContext.alloc_context(outputChannel, getIoBufferSize().getValue(), 1).ptr;
            formatContext.pb(ioContext);
        }
    }

    /**
     * Creates a new AVStream for one track and fills its codec parameters. Because streams are
     * appended, call order decides the stream index.
     */
    private void configureStream(StreamSettings.StreamConfig streamConfig, Track track) {
        log.debug("Configuring stream {} with config {}", track, streamConfig);
        AVCodecID codecID = AVCodecID.fromCodec(track.getCodec());
        // Raw video with a V210 pixel format is muxed under the V210 codec id;
        // applyVideoParameters then leaves the pixel format unset for it.
        if (codecID == AVCodecID.AV_CODEC_ID_RAWVIDEO && ((VideoTrack) track).getPixelFormat() == PixelFormat.V210) {
            codecID = AVCodecID.AV_CODEC_ID_V210;
        }
        // The encoder found for the codec id is given to new_stream, which appends the stream to
        // the format context.
        AVStream stream = formatContext.new_stream(AVCodec.find_encoder(codecID));

        applyStreamMetadata(stream, track);

        AVCodecParameters params = stream.codecpar().get();
        params.codec_id(codecID);
        FourCC fourCC = streamConfig.getFourCC().getValue();
        if (fourCC != null) {
            params.codec_tag(fourCC);
            // A requested FourCC lowers strictness to FF_COMPLIANCE_UNOFFICIAL so the muxer
            // accepts a non-standard tag.
            formatContext.strict_std_compliance(AVCodecContext.FF_COMPLIANCE_UNOFFICIAL);
            log.debug("Requesting fourCC {}", fourCC);
        }

        MediaType mt = track.getMediaType();
        params.codec_type(AVMediaType.fromMediaType(mt));
        // The time base is the stream config's time base resolved against the track's own. The
        // temporary native rational is freed in finally even if setting fails.
        AVRational rat = AVRational.createFromRational(streamConfig.getTimeBase().resolve(track.getTimeBase()).getRate().asRational());
        try {
            stream.time_base(rat);
        } finally {
            STDLib.free(rat);
        }
        Long bitrate = streamConfig.getNominalBitrate().getValue();
        // A nominal bitrate from the stream config takes precedence over the track's bit rate.
        params.bit_rate((int) (bitrate != null ? bitrate : track.getBitRate()));
        if (MediaType.AUDIO == mt) {
            // Audio tracks are handled as Picture; all other media types except video get no
            // type-specific parameters.
            applyAudioParameters((Picture) track, stream, params);
        } else if (MediaType.VIDEO == mt) {
            applyVideoParameters((VideoTrack) track, stream, params);
        }
        if (MediaType.VIDEO == mt) {
            log.debug("codec id: {}", params.codec_id());
            log.debug("timebase: {}", stream.time_base());
            log.debug("pix_fmt: {}", params.format());
            log.debug("width/height: {}/{}", params.width(), params.height());
            log.debug("sample_aspect_ratio: {}", params.sample_aspect_ratio());
            log.debug("field_order: {}", params.field_order());
            log.debug("bit_rate: {}", params.bit_rate());
        }
    }

    /**
     * Copies the video geometry, pixel format, frame rates, color description, profile, extradata,
     * field order, aspect ratio and rotation from the track into the stream and its codec
     * parameters.
     */
    private void applyVideoParameters(VideoTrack track, AVStream stream, AVCodecParameters params) {
        params.width(track.getWidth());
        params.height(track.getHeight());
        PixelFormat pixelFormat = track.getPixelFormat();
        // A null pixel format fails fast with a NullPointerException.
        Preconditions.checkNotNull(pixelFormat, "Null pixel format tot allowed for FFMuxer");
        if (pixelFormat != PixelFormat.V210) {
            // V210 is carried by the codec id instead
            params.format(AVPixelFormat.fromPixelFormat(pixelFormat).value());
        }
        FrameRate frameRate = track.getFrameRate();
        FrameRate vuiRate = track.getAvgFrameRate();
        // For fixed-frame-rate tracks the time base from the stream config is replaced by the inverse of
        // getFrameRate; for example, 30000/1001 becomes 1001/30000.
        if (track.isFixedFrameRate()) {
            // This overrides the time base that configureStream set from the stream config.
            AVRational rat = AVRational.createFromRational(frameRate.invert().toRational());
            try {
                stream.time_base(rat);
            } finally {
                STDLib.free(rat);
            }
        }

        // avg_frame_rate comes from getAvgFrameRate, except for fixed-frame-rate tracks without one, which
        // use getFrameRate. Other tracks without one leave avg_frame_rate unset.
        if (vuiRate != null || track.isFixedFrameRate()) {
            AVRational rat = AVRational.createFromRational((vuiRate != null ? vuiRate : frameRate).toRational());
            try {
                stream.avg_frame_rate(rat);
            } finally {
                STDLib.free(rat);
            }
        }

        // For MOV output, the three YUVA444 alpha formats get 32 bits per coded sample; every
        // other format keeps the default.
        if (ContainerFormats.movFormat == muxer().getValue() && Sets.newHashSet(PixelFormat.YUVA444P10BE, PixelFormat.YUVA444P10LE, PixelFormat.YUVA444P16LE).contains(pixelFormat)) {
            params.bits_per_coded_sample(32);
        }

        // Primaries, range, transfer and matrix are each mapped one to one from the track's color
        // fields.
        params.color_primaries(AVColorPrimaries.fromColorPrimaries(track.getColorPrimaries()));
        params.color_range(AVColorRange.fromColorRange(track.getColorRange()));
        params.color_trc(AVColorTransferCharacteristic.fromColorTransferCharacteristic(track.getColorTransfer()));
        params.color_space(AVColorSpace.fromColorMatrix(track.getColorSpaceInfo()));

        // set the ProRes profile explicitly from the FourCC
        if (muxer().getValue() != null && ContainerFormats.mxfFormat.equals(muxer().getValue())) {
            if (Codec2.PRORES.equals(track.getVideoCodec())) {
                FourCC fourCC = track.getFourCC();
                if (fourCC != null) {
                    ProResProfile profile = ProResProfile.fromFourCC(fourCC.toString());
                    if (profile != null) {
                        AVProfile profile1 = AVProfile.fromProfile(profile);
                        if (profile1 != null) {
                            params.profile(profile1.value());
                        }
                    }
                }
            }
        }

        // The extradata source depends on the codec: H.264 prefers DataBlock over DataFrame, HEVC
        // uses DataPacket, and any other codec uses DataProvider. codecParametersFor may replace
        // it from the first frame.
        if (Codec2.H264.equals(track.getVideoCodec())) {
            DataBlock dataBlock = track.getExtension(DataBlock.class);
            if (dataBlock != null) {
                applyExtradata(params, dataBlock.getData());
            } else {
                DataFrame dataFrame = track.getExtension(DataFrame.class);
                if (dataFrame != null) {
                    applyExtradata(params, dataFrame.getData());
                }
            }
        } else if (Codec2.HEVC.equals(track.getVideoCodec())) {
            DataPacket dataPacket = track.getExtension(DataPacket.class);
            if (dataPacket != null) {
                applyExtradata(params, dataPacket.getData());
            }
        } else {
            DataProvider dataProvider = track.getExtension(DataProvider.class);
            if (dataProvider != null) {
                applyExtradata(params, dataProvider.getData());
            }
        }

        // Field order comes from getFieldOrder only when isInterlaced is true; otherwise it is
        // progressive.
        if (track.isInterlaced()) {
            params.field_order(AVFieldOrder.fromFieldOrder(track.getFieldOrder()));
        } else {
            params.field_order(AVFieldOrder.AV_FIELD_PROGRESSIVE);
        }
        AspectRatio ar = track.getPixelAspectRatio();
        if (ar != null) {
            // Only non-square ratios are written. For example, 1/1 is skipped while 4/3 is set as
            // sample_aspect_ratio.
            if (ar.getNumerator() != ar.getDenominator()) {
                AVRational av_ar = AVRational.createFromRational(ar);
                try {
                    params.sample_aspect_ratio(av_ar);
                } finally {
                    STDLib.free(av_ar);
                }
            }
        }

        // A non-zero rotation angle adds a display matrix to the coded side data; zero adds
        // nothing.
        float rotation = track.getRotationAngle();
        if (rotation != 0) {
            PPointer side_data = PPointer.allocate(AVPacketSideData.class);
            IntPointer nb_side_data = IntPointer.allocate();
            try {
                Pointer<AVPacketSideData> current_side_data = params.coded_side_data();
                // The holder is seeded with the existing side-data array and count so the new
                // entry is added to them. The possibly new array and count are then written back
                // to params.
                if(current_side_data != null) {
                    side_data.setValue(current_side_data);
                }
                nb_side_data.set(params.nb_coded_side_data());
                // a display matrix holds nine 32-bit integers
                AVPacketSideData sd = (AVPacketSideData) AVCodecLib.av_packet_side_data_new(side_data, nb_side_data, AVPacketSideDataType.AV_PKT_DATA_DISPLAYMATRIX, Library.intSize * 9L, 0).get();
                if (sd == null) {
                    throw new FfmpegException("Failed to generate side data of type [" + AVPacketSideDataType.AV_PKT_DATA_DISPLAYMATRIX + "]");
                }
                // The nine-int matrix in the new entry is filled with the rotation for the given
                // angle.
                AVUtilLib.av_display_rotation_set(sd.data().asIntPointer(), rotation);
                params.coded_side_data(side_data.getValue());
                params.nb_coded_side_data(nb_side_data.getInt());
            } finally {
                // Only the two holder allocations are released here; the side-data array itself
                // now belongs to params.
                STDLib.release(side_data);
                STDLib.release(nb_side_data);
            }
        }
    }

    /**
     * The extradata source is the first extension found, in the order DataProvider, SizedBuffer,
     * DataChunk, then DataBuffer. A SizedBuffer also supplies bit_rate from its capacity and
     * block_align from its offset.
     */
    private void applyAudioParameters(Picture source, AVStream stream, AVCodecParameters codecPar) {
        // default disposition
        stream.disposition(1);
        codecPar.frame_size(source.getLanguage());
        // The sample format is set only when getAudioCodec returns a value.
        if (source.getAudioCodec() != null) {
            codecPar.format(AVSampleFormat.fromSampleFormat(source.getAudioCodec()).value());
        }
        codecPar.sample_rate(source.getSampleRate());
        codecPar.ch_layout().fromAudioChannelLayout(source.getSampleFormat());
        // apply extradata
        DataProvider dataProvider = source.getExtension(DataProvider.class);
        if (dataProvider != null) {
            applyExtradata(codecPar, dataProvider.getData());
        } else if (source.getExtension(SizedBuffer.class) != null) {
            SizedBuffer ext = source.getExtension(SizedBuffer.class);
            codecPar.bit_rate(ext.getCapacity());
            codecPar.block_align(ext.getOffset());
            applyExtradata(codecPar, ext.getData());
        } else if (source.getExtension(DataChunk.class) != null) {
            applyExtradata(codecPar, source.getExtension(DataChunk.class).getData());
        } else {
            DataBuffer buffer = source.getExtension(DataBuffer.class);
            if (buffer != null) {
                applyExtradata(codecPar, buffer.getData());
            }
        }
    }

    /**
     * Writes the track's Name extension as "encoder" and the element-level reel name as
     * "reel_name" into the stream metadata. Each set call returns the dictionary to use next, and
     * the result is stored only if any entry was made.
     */
    private void applyStreamMetadata(AVStream stream, Track track) {
        Name n = track.getExtension(Name.class);

        Pointer<AVDictionary> data = stream.metadata();
        if (n != null) {
            String name = n.getName();
            data = AVDictionary.set(data == null ? null : data.get(), "encoder", name, 0).ptr;
        }
        String reelName = (String) reelName().getValue();
        if (reelName != null) {
            data = AVDictionary.set(data == null ? null : data.get(), "reel_name", reelName, 0).ptr;
        }
        if (data != null) {
            stream.metadata(data);
        }
    }

    private Attribute2<Integer> getIoBufferSize() {
        return ioBufferSize;
    }

    /**
     * Every buffer is returned unchanged downstream, whether or not it was written. Filtered-out
     * tracks, SKIP and CANCEL buffers pass through without reaching the muxer.
     */
    @Override
    protected MediaBuffer produce() {
        MediaBuffer source = input().next();
        Track stream = source.getMetadata(Track.class);
        if (!streamFilter().getValue().apply(stream)) {
            return source;
        }
        FlowControl flowControl = source.getMetadata(FlowControl.class);
        if (FlowControl.SKIP == flowControl || FlowControl.CANCEL == flowControl) {
            return source;
        }

        if (flowControl == FlowControl.EOS) {
            // compareAndSet makes sure the trailer is written once, even if more EOS buffers
            // arrive after all tracks finished.
            if (allStreamsFinished(flowControl, stream) && trailerWritten.compareAndSet(false, true)) {
                log.debug("writing trailer, lastStream is {}", stream);
                writeTrailer();
            }
        } else {
            // Writing a frame after the trailer throws IllegalStateException.
            Preconditions.checkState(!trailerWritten.get(), "trailer already written");
            try {
                writeFrame(source);
            } catch (IOException e) {
                throw new ResourceException(e);
            }
        }
        return source;
    }

    /**
     * Returns true once the number of distinct tracks that sent EOS equals the number of input
     * tracks. For example, with two inputs, the second distinct track's EOS triggers the trailer.
     */
    private boolean allStreamsFinished(FlowControl flowControl, Track stream) {
        if (flowControl == FlowControl.EOS) {
            finishedStreams.add(stream);
            return finishedStreams.size() == inputStreams().size();
        }
        return false;
    }

    /**
     * If no frame was ever written, the header is written first so the trailer follows a header.
     */
    void writeTrailer() {
        if (!headerWritten.get()) {
            writeHeader();
        }
        formatContext.write_trailer();
    }

    void writeFrame(MediaBuffer source) throws IOException {
        Track track = source.getMetadata(Track.class);
        // On the first video buffer, extradata from the buffer's Source is applied. For H.264 or
        // HEVC, an extradata size of zero then fails with IllegalArgumentException.
        if((source.getMediaType() == MediaType.VIDEO) && extradataChecked.compareAndSet(false, true)) {
            AVCodecParameters codecParameters = codecParametersFor(source, track);
            Codec2 codec = track.getCodec();
            Preconditions.checkArgument(!Codec2.H264.equals(codec) && !Codec2.HEVC.equals(codec) || codecParameters.extradata_size() > 0, "H264/HEVC extradata is missing");
        }
        // The first buffer of any type writes the header, after its extradata has been applied
        // through codecParametersFor.
        if (headerWritten.compareAndSet(false, true)) {
            AVCodecParameters codecParams = codecParametersFor(source, track);
            TimeBase2 timeBase = source.getMetadata(TimeBase2.class);
            if (timeBase != null) {
                RationalTime initialPadding = timeBase.getTrimDuration();
                if (initialPadding.isPositive()) {
                    // The trim duration becomes initial_padding in sample-rate ticks. For example,
                    // a trim of 1024/48000 s at 48000 Hz gives 1024.
                    codecParams.initial_padding((int) initialPadding.rescale(((Picture) track).getSampleRate()).ticks);
                }
            }
            writeHeader();
        }
        // The stream index comes from the config's position in streamConfigs.
        int streamIdx = getQueue(track);
        // The time base is read from the stream after the header has been written, so packet times
        // are expressed in the stream's current time base.
        TimeBase timebase = TimeBase.of(streamAt(streamIdx).time_base().toRational());
        AVPacket ffPkt = AVPacket.allocFromMediaBuffer(source, streamAt(streamIdx));
        try {
            if(log.isTraceEnabled()) {
                log.trace("Created packet: stream " + track.getIndex() + " (" + track.getMediaType() + ") dts=" + ffPkt.dts() + ", pts=" + ffPkt.pts() + ", dur.=" + ffPkt.duration());
            }
            // When enabled, each packet's pts, dts and duration are recorded as RationalTime in
            // that stream time base.
            if (emitPacketInfo().getValue()) {
                PacketBuilder packetBuilder = new PacketBuilder();
                packetBuilder.setPts(RationalTime.of(ffPkt.pts(), timebase));
                packetBuilder.setDts(RationalTime.of(ffPkt.dts(), timebase));
                packetBuilder.setDuration(RationalTime.of(ffPkt.duration(), timebase));
                addPacket(track, packetBuilder.build());
            }

            // interleaved_write_frame lets libavformat buffer and order packets across streams;
            // write_frame passes them on in arrival order.
            if (interleave().getValue()) {
                log.trace("interleaving {}", source);
                formatContext.interleaved_write_frame(ffPkt);
            } else {
                log.trace("writing {}", source);
                formatContext.write_frame(ffPkt);
            }
        } finally {
            // The packet is freed whether or not the write succeeded.
            ffPkt.free();
        }
    }

    /**
     * Applies extradata carried by one buffer to its stream's codec parameters and returns those
     * parameters. The stream is found by the config index from getQueue.
     */
    private AVCodecParameters codecParametersFor(MediaBuffer source, Track track) {
        AVStream avStream = formatContext.streams().offset(getQueue(track)).getValue().get();
        AVCodecParameters codecPar = avStream.codecpar().get();

        if (track.getMediaType() == MediaType.VIDEO) {
            Source dataBlock = source.getMetadata(Source.class);
            // All four extension types on the buffer's Source are checked in turn. Each one
            // present replaces the extradata set by the one before, so DataProvider wins when
            // several exist.
            if (dataBlock != null) {
                DataBlock b = dataBlock.getExtension(DataBlock.class);
                if (b != null) {
                    applyExtradata(codecPar, b.getData());
                }
                DataPacket pb = dataBlock.getExtension(DataPacket.class);
                if (pb != null) {
                    applyExtradata(codecPar, pb.getData());
                }
                DataFrame df = dataBlock.getExtension(DataFrame.class);
                if (df != null) {
                    applyExtradata(codecPar, df.getData());
                }
                DataProvider dp = dataBlock.getExtension(DataProvider.class);
                if (dp != null) {
                    applyExtradata(codecPar, dp.getData());
                }
            }
        } else if (track.getMediaType() == MediaType.AUDIO) {
            // For audio, the first metadata type found is used, in the same order and with the
            // same SizedBuffer handling as applyAudioParameters.
            DataProvider dataProvider = source.getMetadata(DataProvider.class);
            if (dataProvider != null) {
                applyExtradata(codecPar, dataProvider.getData());
            } else if (source.getMetadata(SizedBuffer.class) != null) {
                SizedBuffer ext = source.getMetadata(SizedBuffer.class);
                codecPar.bit_rate(ext.getCapacity());
                codecPar.block_align(ext.getOffset());
                applyExtradata(codecPar, ext.getData());
            } else if (source.getMetadata(DataChunk.class) != null) {
                applyExtradata(codecPar, source.getMetadata(DataChunk.class).getData());
            } else {
                DataBuffer buffer = source.getMetadata(DataBuffer.class);
                if (buffer != null) {
                    applyExtradata(codecPar, buffer.getData());
                }
            }
        }
        return codecPar;
    }

    /**
     * Returns the position of the track's config in streamConfigs, which is also its AVStream
     * index. The result is -1 when no config matches.
     */
    private int getQueue(Track track) {
        return streamConfigs().getValue().indexOf(findConfigForTrack(streamConfigs().getValue(), track));
    }


    /**
     * Copies the buffer to native memory and sets the extradata size from conf.limit(). A later
     * call replaces both the pointer and the size.
     */
    private static void applyExtradata(AVCodecParameters codecPar, ByteBuffer conf) {
        Preconditions.checkNotNull(codecPar);
        Pointer<Byte> extradata = NativeBuffers.copyToNative(conf);
        codecPar.extradata(extradata);
        codecPar.extradata_size(conf.limit());
    }

    /**
     * Returns the stream at index when it lies in [0, nb_streams); otherwise it throws
     * IllegalArgumentException.
     */
    private @Nonnull
    AVStream streamAt(int index) {
        PPointer<AVStream> av = formatContext.streams();
        for (int i = 0; i < formatContext.nb_streams(); i++) {
            if (i == index) {
                return av.getPointerAt(i).get();
            }
        }
        throw new IllegalArgumentException("Invalid stream index: " + index);
    }

    /**
     * First sets file-level metadata, then builds the muxer options for the container type.
     * write_header consumes the options, and any options it did not use are logged.
     */
    private void writeHeader() {
        Preconditions.checkState(formatContext != null, "context not initialized. Check stream configs");
        if (log.isDebugEnabled()) {
            formatContext.dump_format(0, null, 1);
        }

        Timecode timecode = fileTimecode().getValue();
        Date creation = creationDate().getValue();
        String xmp = xmpMetadata().getValue();
        // The format metadata is touched only when a timecode, creation date or XMP string is set.
        if (timecode != null || creation != null || xmp != null) {
            log.debug("Setting file timecode to {}", timecode);
            Pointer<AVDictionary> metadata = formatContext.metadata();
            AVDictionary dic = metadata == null ? null : metadata.get();
            if (timecode != null) {
                dic = AVDictionary.set(dic, "timecode", timecode.toString(), 0);
            }
            if (creation != null) {
                DateFormat rfcIsoDate = DateFormats.createDateFormat();
                // The creation time is formatted in UTC regardless of the JVM's default zone.
                rfcIsoDate.setTimeZone(TimeZone.getTimeZone("UTC"));
                String cr = rfcIsoDate.format(creation);
                log.debug("Setting creation date to {}", cr);
                dic = AVDictionary.set(dic, "creation_time", cr, 0);
            }
            AVDictionary.set(dic, "encoder", AVFormatLib.version, 0);
            for (Track track : inputStreams()) {
                if (track.getCodec() == Codec2.PRORES) {
                    // Setting the "encoder" key with a null value removes that entry, so any
                    // ProRes input track drops the library version just set.
                    AVDictionary.set(dic, "encoder", null, 0);
                    break;
                }
            }
            if (xmp != null) {
                dic = AVDictionary.set(dic, "xmp", xmp, 0);
            }
            formatContext.metadata(dic.ptr);
            if (log.isTraceEnabled()) {
                log.trace("Format context metadata {}", AVDictionary.avDictToMap(formatContext.metadata()));
            }
        }
        Map<String, String> moovMap = new HashMap<String, String>();
        // MP4 and MOV always get the write_colr movflag. With faststart, they also get a
        // moov_size, but only when every track's duration is known.
        if (Sets.newHashSet(ContainerFormats.mp4Format, ContainerFormats.movFormat).contains(muxer().getValue())) {
            List<String> movFlags = Lists.newArrayList("write_colr");
            if (fastStart().getValue()) {
                if (canEstimateMoov()) {
                    moovMap.put("moov_size", String.valueOf(estimateMoovSize()));
                } else {
                    log.warn("Cannot estimate moov atom size, faststart ineffective");
                }
            }
            moovMap.put("movflags", Joiner.on("+").join(movFlags));
            TimeBase timebase = null;
            // set video_track_timescale only if exactly one video stream is configured
            List<StreamSettings.StreamConfig> streamConfigs = streamConfigs().getValue();
            for (Track track : inputStreams()) {
                if (!(track instanceof VideoTrack)) {
                    continue;
                }
                StreamSettings.StreamConfig config = findConfigForTrack(streamConfigs, track);
                if (config == null) {
                    continue;
                }
                if (timebase != null) {
                    timebase = null;
                    break;
                } else {
                    // With a single video stream, the denominator of its resolved time base
                    // becomes the timescale. For example, 1001/30000 gives 30000.
                    timebase = config.getTimeBase().resolve(track.getTimeBase());
                }
            }
            if (timebase != null) {
                moovMap.put("video_track_timescale", String.valueOf(timebase.getIntDenominator()));
            }
        } else if (ContainerFormats.hlsFormat.equals(muxer().getValue())) {
            moovMap.put("hls_segment_type", hlsSegmentType.getValue());
            moovMap.put("hls_time", hlsTime.getValue());
            // A list size of 0 keeps every segment in the playlist rather than a sliding window.
            moovMap.put("hls_list_size", "0");
            moovMap.put("hls_segment_filename", hlsSegmentFilename.getValue());
        }

        // A one-element holder for the options dictionary. write_header takes out the entries it
        // recognizes and leaves the rest.
        PPointer mp4Options = PPointer.allocateArray(1L, AVDictionary.class);
        AVDictionary.setFromMap(mp4Options, moovMap);
        try {
            log.debug("Writing header with options {}", moovMap);
            formatContext.write_header(mp4Options);
            if (mp4Options.getValue() != null && mp4Options.getValue().get() != null) {
                Map<String, String> leftoverOptions = AVDictionary.avDictToMap(mp4Options);
                if (!leftoverOptions.isEmpty()) {
                    log.warn("Unused muxer options {}", leftoverOptions);
                }
            }
        } finally {
            // The remaining dictionary is freed before the holder itself.
            AVDictionary.safeFree(mp4Options);
            STDLib.free(mp4Options);
        }
        if (log.isTraceEnabled()) {
            log.info("Format context metadata post write {}", AVDictionary.avDictToMap(formatContext.metadata()));
        }
    }

    /**
     * Returns false as soon as any input track has a null or MAX_TIME start pts; MAX_TIME is
     * compared by identity.
     */
    private boolean canEstimateMoov() {
        for (Track track : inputStreams()) {
            RationalTime duration = track.getStartPts();
            if (duration == null || RationalTime.MAX_TIME == duration) {
                log.trace("Cannot estimate moov because of stream with unknown duration:{}", track);
                return false;
            }
        }
        return true;
    }

    /**
     * Worked example: one progressive 60 s video track and one 60 s Picture track give 1500 +
     * (1500 + 60*100*8) + (1500 + 60*300) = 70500, times 3 = 211500 bytes. Interlaced video uses
     * getFrameRate' double value instead of 100 per second, and each step truncates to long.
     */
    private long estimateMoovSize() {
        double globalFactor = 3.0d;
        int audioSize = 1500;
        int videoSize = 1500;
        int timecodeSize = 1500;
        double bytes = 8d;
        double audioPadding = 300d;
        double timecodePadding = 300d;
        long estimate = 1500L;
        for (Track track : inputStreams()) {
            if (track instanceof VideoTrack videoTrack) {
                // Fixed-frame-rate video uses its frame rate as entries per second; all other
                // video assumes 100.
                double framePadding = videoTrack.isFixedFrameRate() ? videoTrack.getFrameRate().doubleValue() : 100d;
                estimate = (long) (estimate + videoSize + videoTrack.getStartPts().toSeconds() * framePadding * bytes);
            } else if (track instanceof Picture) {
                estimate = (long) (estimate + audioSize + track.getStartPts().toSeconds() * audioPadding);
            } else {
                estimate = (long) (estimate + timecodeSize + track.getStartPts().toSeconds() * timecodePadding);
            }
        }
        return (long) (estimate * globalFactor);
    }

    /**
     * Frees the I/O context and the format context, and keeps what safeFree returns. It closes the
     * channel only if it is still open, logs close failures instead of throwing, and then disposes
     * the base element.
     */
    @Override
    public void dispose() {
        ioContext = AVIOContext.safeFree(ioContext);
        formatContext = AVFormatContext.safeFree(formatContext);
        if (outputChannel != null && outputChannel.isOpen()) {
            try {
                outputChannel.close();
            } catch (IOException e) {
                log.error("Failed closing output channel", e);
            }
            outputChannel = null;
        }
        super.dispose();
    }


}
