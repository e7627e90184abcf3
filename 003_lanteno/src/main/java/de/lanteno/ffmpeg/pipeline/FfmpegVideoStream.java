/*
 * Reads the properties of one FFmpeg video stream and turns them into a video Track. The
 * constructor collects side data, dimensions and the average rate, then fills a ProbeResult with
 * start time, crop area, aspect ratio and field order. When a decoder exists, it opens a
 * single-threaded codec context, reads packets and decodes one frame to refine those values, and
 * runs a variable-frame-rate heuristic on the packet timings it collected. The results are copied
 * into final fields, the frame rate is derived from the field order, and stream-index key frames
 * are registered on the AVStream. buildStream later feeds all of this, plus color, profile, level,
 * extradata and key-frame timestamps, into a VideoStreamBuilder.
 */
package de.lanteno.ffmpeg.pipeline;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Sets;

import de.lanteno.content.InputSource2;
import de.lanteno.ffmpeg.FfmpegException;
import de.lanteno.ffmpeg.packet.DataProvider;
import de.lanteno.ffmpeg.jni.avcodec.AVCodec;
import de.lanteno.ffmpeg.jni.avcodec.AVCodecContext;
import de.lanteno.ffmpeg.jni.avcodec.AVCodecLib;
import de.lanteno.ffmpeg.jni.avcodec.AVCodecParameters;
import de.lanteno.ffmpeg.jni.avcodec.AVPacket;
import de.lanteno.ffmpeg.jni.avcodec.AVPacketSideData;
import de.lanteno.ffmpeg.jni.avcodec.AVPacketSideDataType;
import de.lanteno.ffmpeg.jni.avcodec.AVProfile;
import de.lanteno.ffmpeg.jni.avformat.AVFormatContext;
import de.lanteno.ffmpeg.jni.avformat.AVIndexEntry;
import de.lanteno.ffmpeg.jni.avformat.AVStream;
import de.lanteno.ffmpeg.jni.avutil.AVColorRange;
import de.lanteno.ffmpeg.jni.avutil.AVDictionary;
import de.lanteno.ffmpeg.jni.avutil.AVFrame;
import de.lanteno.ffmpeg.jni.avutil.AVPixelFormat;
import de.lanteno.ffmpeg.jni.avutil.AVRational;
import de.lanteno.ffmpeg.jni.avutil.AVUtilLib;
import de.lanteno.ffmpeg.pipeline.demux.StreamIndex;
import de.lanteno.jni.BytePointer;
import de.lanteno.jni.Pointer;
import de.lanteno.math.IntRational;
import de.lanteno.media.av.AspectRatio;
import de.lanteno.media.av.CleanAperture;
import de.lanteno.media.av.ColorRange;
import de.lanteno.media.av.ColorRange2;
import de.lanteno.media.av.Codec2;
import de.lanteno.media.codec.ContainerFormat;
import de.lanteno.media.av.FourCC;
import de.lanteno.media.av.FrameRate;
import de.lanteno.media.av.Labeled;
import de.lanteno.media.av.Named2;
import de.lanteno.media.av.PixelFormat;
import de.lanteno.media.av.Resolution2;
import de.lanteno.media.av.ScanOrder;
import de.lanteno.media.av.VideoCodec;
import de.lanteno.media.av.stream.Track;
import de.lanteno.media.av.builder.VideoStreamBuilder;
import de.lanteno.media.av.metadata2.DataBlock;
import de.lanteno.media.av.metadata2.DataChunk;
import de.lanteno.media.av.metadata2.DataFrame;
import de.lanteno.media.av.metadata2.DataPacket;
import de.lanteno.media.av.metadata2.Name;
import de.lanteno.media.av.time.RationalTime;

import jakarta.annotation.Nullable;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FfmpegVideoStream extends MediaStreamReader {

    /**
     * Read once at class load from a system property, defaulting to 100. Integer.valueOf throws on
     * a non-numeric value, so class initialisation fails in that case. The value caps how many
     * video packets are collected for the VFR check and how many of them are analysed.
     */
    private static final int maxVideoPacketCountForVfrCheck =
            Integer.valueOf(System.getProperty("lanteno.metadata.maxVideoPacketCountForVfrCheck", "100"));

    static {
        log.info("maxVideoPacketCountForVfrCheck set to {}", maxVideoPacketCountForVfrCheck);
    }

    /**
     * Stream metadata dictionary as a map; buildStream reads its encoder entry from it.
     */
    final Map<String, String> metadata;
    /**
     * Coded side data copied into an immutable list; only the display-matrix entry is used, to
     * derive rotation.
     */
    private final List<AVPacketSideData> sideData;
    private final Map<String, String> options;
    private final int width;
    private final int height;
    private final FrameRate averageFrameRate;
    /**
     * Taken from r_frame_rate and halved for interlaced streams at 50 fps or more; null when the
     * rational cannot be converted.
     */
    final FrameRate frameRate;

    private final ScanOrder fieldOrder;
    private final CleanAperture cropArea;
    private final AspectRatio sampleAspectRatio;
    /**
     * Outcome of the VFR heuristic, passed to the builder through setVfrHeuristics rather than
     * setFixedFrameRate.
     */
    private final boolean variableFrameRate;

    FfmpegVideoStream(
            final InputSource2 source,
            final AVFormatContext formatContext,
            final AVStream stream,
            final StreamIndex streamIndex,
            final Map<String, String> options,
            final ContainerFormat containerFormat) {
        super(source, formatContext, stream, streamIndex);
        this.options = options;

        this.metadata = AVDictionary.avDictToMap(stream.metadata());

        // Side data
        this.sideData = readSideData(this.codecParameters.coded_side_data(), codecParameters.nb_coded_side_data());

        // Dimensions
        this.width = codecParameters.width();
        this.height = codecParameters.height();
        // toRational can return null; averageFrameRate then stays null, and that null also
        // disables the VFR check below.
        IntRational avgRate = stream.avg_frame_rate().toRational();
        this.averageFrameRate = avgRate != null ? FrameRate.fromRational(avgRate) : null;

        // Initiate probing
        ProbeResult probe = new ProbeResult();
        // Starts from the start time set by the superclass; the first decoded frame may replace
        // it.
        probe.startTime = this.startTime;
        probe.cropArea = computeCropArea(this.codec, this.width, this.height);
        probe.sampleAspectRatio = readAspectRatio(stream, this.codecParameters);
        probe.fieldOrder = detectFieldOrder(this.codecParameters, containerFormat);
        // At this point the flag only enables the VFR check. It keeps this value if no decoder
        // exists or if 20 or fewer video packets are seen, so it stays true whenever an average
        // rate is present.
        probe.variableFrameRate = this.averageFrameRate != null;

        // Handle Frames
        enhanceWithDecoder(probe, formatContext, stream, this.decoder, this.codecParameters);
        this.startTime = probe.startTime;
        this.cropArea = probe.cropArea;
        this.sampleAspectRatio = probe.sampleAspectRatio;
        // The field order is still null when the container is not one of those in detectFieldOrder
        // and no decoded frame was interlaced. Defaulting to progressive lets readFrameRate call
        // isInterlaced without a null check.
        this.fieldOrder = probe.fieldOrder != null ? probe.fieldOrder : ScanOrder.PROGRESSIVE;
        this.variableFrameRate = probe.variableFrameRate;

        // Must follow the fieldOrder assignment, because the halving depends on it.
        this.frameRate = readFrameRate(stream, this.fieldOrder);

        // Each key frame is added with size 0, distance 0 and flags 1. Distance 0 is what makes
        // readKeyframeTimestamps count these entries as key frames.
        if (streamIndex != null) {
            streamIndex
                    .keyFrames()
                    .forEach(keyFrame -> stream.add_index_entry(keyFrame.pos(), keyFrame.dts(), 0, 0, 1));
        }
    }

    @Override
    Track buildStream() {
        log.debug("New VideoStream");
        var builder = new VideoStreamBuilder();
        populateBuilder(builder);
        // Null when the codec is unknown or lossless, or when the stream index is empty.
        builder.setPackedLongs(readKeyframeTimestamps(this.stream, this.codec));
        builder.setRotationAngle(readRotation(this.sideData));
        builder.setInterlaceMode(this.fieldOrder);
        builder.setFrameRate(this.frameRate);
        // Always fixed here; the heuristic result is reported separately through setVfrHeuristics
        // below.
        builder.setFixedFrameRate(true);
        builder.setAvgFrameRate(this.averageFrameRate);
        builder.setWidth(this.width);
        builder.setHeight(this.height);
        builder.setPixelAspectRatio(this.sampleAspectRatio);
        builder.setPixelFormat(readPixelFormat(this.codecParameters));

        // Attaches the extradata under an extension type chosen by codec and FourCC.
        addExtradata(builder, this.codecParameters, this.codec, this.codecTag);

        // The encoder name becomes a Name extension only when the trimmed value is non-empty.
        final String encoder = MetadataExtractor.getTrimmedValue(this.metadata, "encoder");
        if (!Strings.isNullOrEmpty(encoder)) {
            builder.putExtensionType(Name.class, Name.of(encoder));
        }
        builder.setCleanAperture(this.cropArea);
        builder.setColorPrimaries(
                this.codecParameters.color_primaries().toColorPrimaries());
        builder.setTransferCharacteristics(
                this.codecParameters.color_trc().toTransferCharacteristic());
        builder.setColorMatrix(this.codecParameters.color_space().toColorMatrix());
        // The binding's range enum and the builder's are the same two values under two names.
        final ColorRange2 colorRange = this.codecParameters.color_range().toColorRange();
        builder.setColorRange(colorRange != null ? ColorRange.valueOf(colorRange.name()) : null);

        // Taken from the options map given to the constructor and set only when non-empty.
        final String colorGamma = this.options.get("com.arri.camera.ColorGammaSxS");
        if (!Strings.isNullOrEmpty(colorGamma)) {
            builder.setColorGamma(colorGamma);
        }
        // Maps codec id plus profile number to a profile; the extension is added only when a
        // mapping exists.
        Named2 profile = AVProfile.fromValue(this.codecParameters.codec_id(), this.codecParameters.profile())
                .toProfile();
        if (profile != null) {
            builder.putExtensionType(Named2.class, profile);
        }
        // Same approach for the level; a null result adds nothing.
        Labeled level = AVProfile.fromLevel(this.codecParameters.codec_id(), this.codecParameters.level());
        if (level != null) {
            builder.putExtensionType(Labeled.class, level);
        }
        // Finally build the stream
        builder.setVfrHeuristics(this.variableFrameRate);
        return builder.buildVideoStream();
    }

    private void enhanceWithDecoder(
            final ProbeResult probe,
            final AVFormatContext formatContext,
            final AVStream stream,
            final AVCodec decoder,
            final AVCodecParameters codecParameters) {
        // Without a decoder nothing is decoded, and the probe keeps the values set by the
        // constructor.
        if (decoder == null) {
            return;
        }

        log.debug("Decoding frames to enhance metadata");
        // The context receives the stream's codec parameters and is limited to one thread before
        // opening. It is freed in finally whether probing succeeds or throws.
        AVCodecContext codecContext = AVCodecContext.alloc(decoder);
        try {
            codecParameters.to_context(codecContext.ptr);
            codecContext.thread_count(1);
            codecContext.open(decoder, null);
            applyCodedDimensions(probe, codecContext);
            probeFrames(probe, formatContext, stream, codecContext);
        } finally {
            if (codecContext != null) {
                codecContext.free();
            }
        }
    }

    /**
     * Applies only when computeCropArea produced a crop area, which happens for IMX at 720x608 or
     * 720x512. The coded ratio is snapped by the current pixel aspect ratio to a display ratio,
     * and that display ratio is snapped with the inverted crop ratio to give the corrected pixel
     * aspect ratio.
     */
    private void applyCodedDimensions(final ProbeResult probe, final AVCodecContext codecContext) {
        if (probe.cropArea == null) {
            return;
        }

        int codedWidth = codecContext.coded_width();
        int codedHeight = codecContext.coded_height();
        log.debug(
                "Coded dimensions: {}x{}, dimensions: {}x{}",
                codedWidth,
                codedHeight,
                this.width,
                this.height);
        // Falls back to the nominal size only when both coded dimensions are non-positive; if just
        // one is, both values are used as they are.
        if (codedWidth <= 0 && codedHeight <= 0) {
            codedWidth = this.width;
            codedHeight = this.height;
        }
        AspectRatio codedRatio = AspectRatio.of4(codedWidth, codedHeight);
        // For 720x608, the crop area is 720x576, so this ratio is 720:576.
        AspectRatio cropRatio = AspectRatio.of4((int) probe.cropArea.getWidth(), (int) probe.cropArea.getHeight());
        AspectRatio par = probe.sampleAspectRatio;
        AspectRatio probeDAR = AspectRatio.fromRatio(codedRatio.snapToKnown(par));
        AspectRatio correctedPAR = AspectRatio.fromRatio(probeDAR.snapToKnown(cropRatio.inverse()));

        probe.sampleAspectRatio = correctedPAR;
    }

    private void probeFrames(
            final ProbeResult probe,
            final AVFormatContext formatContext,
            final AVStream stream,
            final AVCodecContext codecContext) {
        // Limits are at most 1000 packets, 1 decoded frame and 10,000,000 bytes. The video-packet
        // limit is maxVideoPacketCountForVfrCheck when the VFR check is enabled, and 10 otherwise.
        // Packets from other streams still count toward the packet and byte limits.
        ProbeLimits limits = new ProbeLimits(
                1000,
                1,
                probe.variableFrameRate ? maxVideoPacketCountForVfrCheck : 10,
                10 * 1000 * 1000);
        ProbeState state = new ProbeState();

        while (limits.canProbeMore(state)) {
            // Incremented before the read, so the packet being handled has index packetCount - 1,
            // as the trace below prints.
            state.packetCount++;
            if (log.isTraceEnabled()) {
                log.trace(
                        "Reading packet #{}, probedBytes {}, videoPacketCount {}",
                        state.packetCount,
                        state.probedBytes,
                        state.videoPacketCount);
            }
            AVPacket packet = null;
            AVFrame f = null;
            try {
                try {
                    packet = readPacket(formatContext);
                } catch (Exception e) {
                    throw new RuntimeException(String.format("Error peeking frame %d", state.decodedFrameCount), e);
                }

                // At end of stream the packet stays null. Once the single frame is decoded, the
                // needsFrame check stops the loop; before that, the null packet still reaches
                // decodePacket, where it flushes the decoder. The loop then ends because
                // endOfStream is set.
                if (packet == null) {
                    state.endOfStream = true;
                } else {
                    state.probedBytes += packet.size();
                    if (packet.stream_index() != stream.index()) {
                        // continue still runs the finally block, so skipped packets are freed.
                        continue;
                    }

                    log.trace("Video packet: {}, probed bytes so far {}", (state.packetCount - 1), state.probedBytes);

                    state.videoPacketCount++;
                    // Timings are recorded for every video packet, even after the one frame has
                    // been decoded, so the VFR heuristic sees up to the video-packet limit.
                    state.packets.add(new PacketInfo(packet.dts(), packet.pts(), packet.duration()));
                }
                // After the first frame is decoded, the remaining iterations only collect packet
                // timings.
                if (!limits.needsFrame(state)) {
                    continue;
                }

                try {
                    f = decodePacket(codecContext, packet);
                } catch (Exception e) {
                    throw new RuntimeException(String.format("Error decoding frame %d", state.decodedFrameCount), e);
                }

                // Null means the decoder needs more input, or it was drained at end of stream;
                // either way the loop carries on.
                if (f == null) {
                    continue;
                }
                log.debug("Probing frame: {}", state.decodedFrameCount);
                // Only the first decoded frame can correct the start time.
                if (state.decodedFrameCount == 0) {
                    correctStartTime(probe, f);
                }

                detectInterlacing(probe, f);

                // Incremented after use, so the first frame is handled with count 0.
                state.decodedFrameCount++;
            } finally {
                // Both native objects are freed on every iteration, including after continue or an
                // exception.
                if (packet != null) {
                    packet.free();
                }
                if (f != null) {
                    f.free();
                }
            }
        }

        if (log.isDebugEnabled()) {
            if (state.decodedFrameCount > 0) {
                log.debug(
                        "Probing stopped after {} bytes, {} packets ({} video), decoded {} video frame(s)",
                        state.probedBytes,
                        state.packetCount,
                        state.videoPacketCount,
                        state.decodedFrameCount);
            } else {
                log.debug(
                        "No frame found after probing {} bytes, {} packets ({} video). Interlaced info not reliable.",
                        state.probedBytes,
                        state.packetCount,
                        state.videoPacketCount);
            }
            log.debug("Interlaced: {}", probe.fieldOrder);
        }

        if (log.isTraceEnabled()) {
            log.trace("Checking for interlaced content done");
        }

        // Runs once, after the loop, on all collected video packet timings.
        analyzeVariableFrameRate(probe, state);
    }

    private void correctStartTime(final ProbeResult probe, final AVFrame f) {
        // If this is the first frame we read, let’s update the stream start time
        long bestEffortTimestamp = f.best_effort_timestamp();
        if (log.isDebugEnabled()) {
            log.debug("PTS of first frame: {}", f.pts());
            log.debug("BestEffortTimestamp of first frame: {}", bestEffortTimestamp);
        }

        // Skips the correction when the best-effort timestamp is the no-PTS marker or already
        // equals the current start ticks.
        if (Set.of(AVUtilLib.noPtsValue, probe.startTime.ticks).contains(bestEffortTimestamp)) {
            return;
        }
        log.debug("Correcting video stream start time from {} to {}", probe.startTime, bestEffortTimestamp);
        // The new start time keeps the stream's timebase.
        probe.startTime = RationalTime.of(bestEffortTimestamp, this.timebase);
    }

    private void detectInterlacing(final ProbeResult probe, final AVFrame f) {
        // Only the first interlaced frame determines the field order
        if (probe.fieldOrder == null && f.interlaced_frame() > 0) {
            // A frame with top_field_first 0 means bottom field first. A field order already set
            // by the container or an earlier frame is never overwritten.
            probe.fieldOrder = (f.top_field_first() == 0
                    ? ScanOrder.BOTTOM_FIELD_FIRST_SPATIAL
                    : ScanOrder.TOP_FIELD_FIRST_SPATIAL);
        }
    }

    private void analyzeVariableFrameRate(final ProbeResult probe, final ProbeState state) {
        /*
         * Try to determine if we’re dealing with a variable-frame-rate (VFR) video.
         */
        List<PacketInfo> packets = state.packets;
        // With 20 or fewer packets, or with the flag already false, the analysis is skipped and
        // the flag keeps its value.
        final int minPacketCount = 20;

        final var trimPackets = 10;
        if (!probe.variableFrameRate || packets.size() <= minPacketCount) {
            return;
        }

        // Sorting by pts puts packets in presentation order, so the distances computed below are
        // non-negative.
        packets.sort(Comparator.comparingLong(p -> p.pts));

        // Keeps the first min(limit, size) - 11 packets. For example, 100 packets with limit 100
        // keep 89 (indices 0 to 88), and 25 packets keep 14.
        packets.subList(Math.min(maxVideoPacketCountForVfrCheck, packets.size()) - 1 - trimPackets, packets.size())
                .clear();
        // The min values start at Integer.MAX_VALUE and the max values at -1, so the first packet
        // sets both.
        long minDuration = Integer.MAX_VALUE;
        long maxDuration = -1;
        long sumDuration = 0;
        long minDistance = Integer.MAX_VALUE;
        long maxDistance = -1;
        long sumDistance = 0;
        boolean zeroDuration = false;

        for (int i = 0; i < packets.size(); i++) {
            PacketInfo p = packets.get(i);
            // A non-positive duration marks the stream as VFR at once and stops the scan; min and
            // max then cover only the packets before it.
            if (p.duration <= 0) {
                zeroDuration = true;
                break;
            }
            sumDuration += p.duration;
            if (p.duration < minDuration) {
                minDuration = p.duration;
            }
            if (p.duration > maxDuration) {
                maxDuration = p.duration;
            }

            if (i > 0) {
                PacketInfo prev = packets.get(i - 1);
                long distance = p.pts - prev.pts;
                sumDistance += distance;
                if (distance < minDistance) {
                    minDistance = distance;
                }
                if (distance > maxDistance) {
                    maxDistance = distance;
                }
            }
        }

        // The averages are only used for the debug log.
        double avgDuration = (double) sumDuration / packets.size();
        double avgDistance = (double) sumDistance / (packets.size() - 1);
        // For example, durations all 1001 with pts steps all 1001 give false; a single 2002 step
        // between pts values gives true.
        probe.variableFrameRate = zeroDuration || minDuration != maxDuration || minDistance != maxDistance;
        if (log.isDebugEnabled()) {
            log.debug(
                    "VFR heuristics result {} analyzing {} video packets, frame duration min/max/avg {}/{}/{}, timestamp distance min/max/avg {}/{}/{}",
                    probe.variableFrameRate,
                    packets.size(),
                    minDuration,
                    maxDuration,
                    avgDuration,
                    minDistance,
                    maxDistance,
                    avgDistance);
        }
    }

    private static List<AVPacketSideData> readSideData(final Pointer<AVPacketSideData> sideData, final int count) {
        List<AVPacketSideData> l;
        // An empty list for a null pointer or a zero count; otherwise count entries are copied
        // into an immutable list.
        if (sideData == null || count == 0) {
            l = List.of();
        } else {
            AVPacketSideData[] arr = new AVPacketSideData[count];
            for (int i = 0; i < count; i++) {
                arr[i] = sideData.get(i);
            }

            l = List.of(arr);
        }
        return l;
    }

    private static float readRotation(final List<AVPacketSideData> sideData) {
        // Uses the first display-matrix entry, and returns 0 when there is none or it has no data.
        return sideData.stream()
                .filter(s -> AVPacketSideDataType.AV_PKT_DATA_DISPLAYMATRIX == s.type())
                .findFirst()
                .map(s -> {
                    BytePointer data = s.data();
                    if (data == null) {
                        return 0f;
                    }
                    // convert matrix to degrees
                    float rotation = (float) -AVUtilLib.av_display_rotation_get(data.asIntPointer()) % 360;
                    return rotation;
                })
                .orElse(0f);
    }

    private static long[] readKeyframeTimestamps(final AVStream stream, final Codec2 codec) {
        long[] keys = null;
        // Key frames are taken from the stream's index entries; entries with min_distance 0 count
        // as key frames, including those added in the constructor.
        if (codec != null && !((VideoCodec) codec).isLossless() && stream.index_get_entries_count() > 0) {
            List<Long> keys2 = new ArrayList<>();
            for (int i = 0; i < stream.index_get_entries_count(); i++) {
                final AVIndexEntry e = stream.index_get_entry(i).get();
                if (log.isTraceEnabled()) {
                    log.trace(
                            "entry pos={}, timestamp={}, min_distance={}",
                            e.pos(),
                            e.timestamp(),
                            e.min_distance());
                }

                if (e.min_distance() == 0) {
                    // assume keyframe
                    keys2.add(e.timestamp());
                }
            }

            keys = new long[keys2.size()];
            for (int i = 0; i < keys.length; i++) {
                keys[i] = keys2.get(i);
            }
        }
        return keys;
    }

    private static ScanOrder detectFieldOrder(final AVCodecParameters codecParameters, final ContainerFormat f) {
        // The field order of the codec parameters is only used for these containers
        ScanOrder fieldOrder = null;
        // For any other container the result is null, leaving the decision to the first interlaced
        // decoded frame.
        if (ContainerFormat.MOV.equals(f)
                || ContainerFormat.MP4.equals(f)
                || ContainerFormat.MXF.equals(f)
                || ContainerFormat.MKV.equals(f)
                || ContainerFormat.GXF.equals(f)) {
            fieldOrder =
                    codecParameters.field_order().toFieldOrder();
        }
        return fieldOrder;
    }

    private static FrameRate readFrameRate(final AVStream stream, final ScanOrder fieldOrder) {
        FrameRate r = null;
        IntRational frameRate = stream.r_frame_rate().toRational();
        if (frameRate != null) {
            r = FrameRate.fromRational(frameRate);
        }
        // For example, an interlaced 50/1 becomes 50/2 (25 fps) and 60000/1001 becomes 60000/2002.
        // The comparison is done on double values.
        if (r != null && fieldOrder.isInterlaced() && r.doubleValue() >= FrameRate.FPS_50.doubleValue()) {
            // Interlaced streams report the field rate; halve it to get the frame rate
            FrameRate corrected = FrameRate.of2(r.getNumerator(), r.getDenominator() * 2);
            log.debug("Correcting interlaced frame rate {} to {}", r, corrected);
            r = corrected;
        }
        return r;
    }

    private static AspectRatio readAspectRatio(final AVStream stream, final AVCodecParameters codecParameters) {
        AspectRatio ratio = AspectRatio.of4(1, 1);

        AVRational s = stream.sample_aspect_ratio();
        AVRational c = codecParameters.sample_aspect_ratio();
        // A numerator of 0 means unset. The stream's ratio takes precedence over the codec's, and
        // the fallback is 1:1.
        if (s.num() != 0) {
            ratio = AspectRatio.of4(s.num(), s.den());
        } else if (c.num() != 0) {
            ratio = AspectRatio.of4(c.num(), c.den());
        }
        return ratio;
    }

    private static PixelFormat readPixelFormat(final AVCodecParameters codecParameters) {
        AVPixelFormat x = AVPixelFormat.fromValue(codecParameters.format());
        // Deprecated full-range formats require color range JPEG, otherwise
        // IllegalArgumentException is thrown. They are mapped to their MPEG-range counterpart,
        // because the range is reported separately.
        if (x.isDeprecatedFullRange()) {
            Preconditions.checkArgument(codecParameters.color_range() == AVColorRange.AVCOL_RANGE_JPEG);
            x = x.toMPEGRange();
        }
        return x.toPixelFormat();
    }

    private static void addExtradata(
            final VideoStreamBuilder builder,
            final AVCodecParameters codecParameters,
            final Codec2 codec,
            final FourCC fourCc) {

        if (codecParameters.extradata() == null) {
            return;
        }

        Object extensionInstance;

        int extradataSize = codecParameters.extradata_size();
        // Copies extradata_size bytes into a Java array. Each extension lambda wraps that same
        // array on every call, so each call returns a new buffer over the shared bytes.
        final byte[] bytes = codecParameters.extradata().getBytes2(new byte[extradataSize]);

        // Chosen type: H.264 avcC becomes DataBlock, H.264 Annex B becomes DataFrame, HEVC becomes
        // DataPacket, FourCC mp4v becomes DataChunk, and anything else becomes DataProvider.
        if (codec != null && codec.equals(Codec2.H264)) {
            ByteBuffer byteBuffer = ByteBuffer.wrap(bytes);
            byteBuffer.order(ByteOrder.BIG_ENDIAN);

            // avcC extradata starts with its version byte 01; anything else is expected to be Annex B.
            if (byteBuffer.get(0) != 1) {
                // Heuristic check to see if this is the AnnexB format
                Preconditions.checkArgument((byteBuffer.limit() >= 3
                                && byteBuffer.get(0) == 0
                                && byteBuffer.get(1) == 0
                                && byteBuffer.get(2) == 1)
                        || (byteBuffer.limit() >= 4 && byteBuffer.asIntBuffer().get(0) == 1),
                        "Expected h264 extradata to be in Annex B format");
                extensionInstance = (DataFrame) () -> ByteBuffer.wrap(bytes);
            } else {
                // Peek into data to find out NAL size field length
                int a = byteBuffer.get(4) & 0xff;
                if (a != 255) {
                    log.warn("avcCData uses 3 byte NAL size");
                }
                extensionInstance = (DataBlock) () -> ByteBuffer.wrap(bytes);
            }
        } else if (Codec2.HEVC.equals(codec)) {
            extensionInstance = (DataPacket) () -> ByteBuffer.wrap(bytes);
        } else if (FourCC.fromString("mp4v").equals(fourCc)) {
            extensionInstance = (DataChunk) () -> ByteBuffer.wrap(bytes);
        } else {
            log.debug("Found unknown video extradata");
            extensionInstance = (DataProvider) () -> ByteBuffer.wrap(bytes);
        }
        // Registers the instance under the interface that matches the lambda's target type.
        if (extensionInstance instanceof DataBlock) {
            builder.putExtensionType(DataBlock.class, (DataBlock) extensionInstance);
        } else if (extensionInstance instanceof DataPacket) {
            builder.putExtensionType(DataPacket.class, (DataPacket) extensionInstance);
        } else if (extensionInstance instanceof DataFrame) {
            builder.putExtensionType(DataFrame.class, (DataFrame) extensionInstance);
        } else if (extensionInstance instanceof DataChunk) {
            builder.putExtensionType(DataChunk.class, (DataChunk) extensionInstance);
        } else {
            builder.putExtensionType(DataProvider.class, (DataProvider) extensionInstance);
        }
    }

    private static CleanAperture computeCropArea(final Codec2 codec, final int width, final int height) {
        // For these frame sizes, 32 lines are cropped off the picture
        final HashSet<Resolution2> pal = Sets.newHashSet(Resolution2.of3(720, 608), Resolution2.of3(720, 512));

        CleanAperture area = null;
        // For 720x608 this gives a 720x576 area, with 32 and 0 as the last two arguments; every
        // other codec or size gets no crop area.
        if (VideoCodec.IMX.equals(codec) && pal.contains(Resolution2.of3(width, height))) {
            double left = 0;
            double right = 32;
            area = CleanAperture.of(width - left, height - right, right, left);
        }
        return area;
    }

    /**
     * Returns null at end of file after freeing the packet. Any other error frees the packet and
     * rethrows, and the caller owns and frees a returned packet.
     */
    private AVPacket readPacket(final AVFormatContext formatContext) {
        AVPacket packet = AVPacket.allocAndInit();
        try {
            int err = formatContext.peekFrame(packet);

            if (err == AVUtilLib.eofError) {
                if (packet != null) {
                    packet.free();
                }
                return null;
            }

            FfmpegException.checkError(err);
        } catch (Exception e) {
            packet.free();
            throw e;
        }
        return packet;
    }

    /**
     * A null packet flushes the decoder. EAGAIN returns null, and EOF is treated as the end only
     * when the packet was null; other receive errors throw after freeing the frame. The caller
     * owns a returned frame.
     */
    private AVFrame decodePacket(final AVCodecContext codecContext, final @Nullable AVPacket packet) {
        final AVFrame frame = AVFrame.alloc();
        try {
            FfmpegException.checkError(
                    AVCodecLib.avcodec_send_packet(codecContext.ptr, packet == null ? null : packet.ptr));
            int err = AVCodecLib.avcodec_receive_frame(codecContext.ptr, frame.ptr);

            var shouldDrain = (err == AVUtilLib.eagainError);

            final var reachedEof = packet == null && err == AVUtilLib.eofError;

            if (!shouldDrain && !reachedEof) {
                FfmpegException.checkError(err);
            } else {
                if (frame != null) {
                    frame.free();
                }
                return null;
            }
        } catch (Exception e) {
            frame.free();
            throw e;
        }
        return frame;
    }

    /**
     * Mutable holder passed through the probing steps; the constructor copies its fields into
     * final fields afterwards.
     */
    private static class ProbeResult {
        private RationalTime startTime;
        private CleanAperture cropArea;
        private AspectRatio sampleAspectRatio;
        private ScanOrder fieldOrder;
        private boolean variableFrameRate;
    }

    private record ProbeLimits(int maxPackets, int maxDecodedFrames, int maxVideoPackets, int maxProbedBytes) {
        /**
         * Probing continues only while the end of stream is not reached and all three count limits
         * are below their maximums.
         */
        boolean canProbeMore(final ProbeState s) {
            return !s.endOfStream
                    && s.packetCount < maxPackets
                    && s.videoPacketCount < maxVideoPackets
                    && s.probedBytes < maxProbedBytes;
        }

        boolean needsFrame(final ProbeState s) {
            return s.decodedFrameCount < maxDecodedFrames;
        }
    }

    /**
     * Per-probe counters; packets are collected unsorted and sorted only when the VFR analysis
     * runs.
     */
    private static class ProbeState {
        boolean endOfStream = false;
        int packetCount = 0;
        int decodedFrameCount = 0;
        int videoPacketCount = 0;
        int probedBytes = 0;
        final List<PacketInfo> packets = new LinkedList<>();
    }

    /**
     * Packet timestamps and duration as reported by the AVPacket.
     */
    private record PacketInfo(long dts, long pts, long duration) {}
}
