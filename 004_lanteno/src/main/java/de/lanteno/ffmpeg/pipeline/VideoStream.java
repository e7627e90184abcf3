/*
 * Describes one video stream of an opened container and turns it into a StreamInfo. The
 * constructor collects size, frame rates and stream-level defaults into a ProbeResult. When a
 * decoder exists, probeFrames reads packets through the format context until one video frame
 * decodes, refining start time, field order and sample aspect ratio, and it tests packet
 * timestamps for a variable frame rate. The results land in final fields. createStream later
 * combines them with pixel format, color, extradata, keyframe index, profile and level in a
 * ParamsBuilder.
 */
package de.lanteno.ffmpeg.pipeline;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Sets;

import de.lanteno.ffmpeg.FfmpegException;
import de.lanteno.ffmpeg.codec.extradata.ExtraDataSource;
import de.lanteno.ffmpeg.jni.avcodec.AVCodecContext;
import de.lanteno.ffmpeg.jni.avcodec.AVCodecParameters;
import de.lanteno.ffmpeg.jni.avcodec.AVPacket;
import de.lanteno.ffmpeg.jni.avcodec.FFProfile;
import de.lanteno.ffmpeg.jni.avformat.AVFormatContext;
import de.lanteno.ffmpeg.jni.avformat.AVIndexEntry;
import de.lanteno.ffmpeg.jni.avformat.AVStream;
import de.lanteno.ffmpeg.jni.avutil.AVColorRange;
import de.lanteno.ffmpeg.jni.avutil.AVDictionary;
import de.lanteno.ffmpeg.jni.avutil.AVFrame;
import de.lanteno.ffmpeg.jni.avutil.AVPixelFormat;
import de.lanteno.ffmpeg.jni.avutil.AVRational;
import de.lanteno.ffmpeg.jni.avutil.AVUtilLib;
import de.lanteno.io.MediaSource;
import de.lanteno.jni.Pointer;
import de.lanteno.math.Rational;
import de.lanteno.media.av.AspectRatio;
import de.lanteno.media.av.CodecIds;
import de.lanteno.media.codec.ContainerFormat;
import de.lanteno.media.av.CropRect;
import de.lanteno.media.av.FieldOrder;
import de.lanteno.media.av.FourCC;
import de.lanteno.media.av.FrameRate;
import de.lanteno.media.av.ImageSize;
import de.lanteno.media.av.Level;
import de.lanteno.media.av.MediaFormats;
import de.lanteno.media.av.PixelFormat;
import de.lanteno.media.av.Profile;
import de.lanteno.media.av.stream.StreamInfo;
import de.lanteno.media.av.stream.attributes.AnnexBExtradata;
import de.lanteno.media.av.stream.attributes.AvcCExtradata;
import de.lanteno.media.av.stream.attributes.Encoder;
import de.lanteno.media.av.stream.attributes.HvcCExtradata;
import de.lanteno.media.av.stream.attributes.Mp4vExtradata;
import de.lanteno.media.av.stream.builder.ParamsBuilder;
import de.lanteno.media.av.time.Timestamp;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class VideoStream extends FfmpegStream {

    private final int width;
    private final int height;

    /**
     * Rate from the stream's r_frame_rate, with the denominator doubled by frameRateOf for
     * interlaced streams at or above the threshold; null when the stream gives none.
     */
    private final FrameRate realFrameRate;
    private final FrameRate avgFrameRate;
    private final FieldOrder fieldOrder;
    /**
     * Set from ProbeResult.variableFrameRate and passed on as the variable-frame-rate flag in
     * createStream.
     */
    private final boolean interlaced;
    /**
     * Null unless cropFor matched one of its IMX sizes.
     */
    private final CropRect cropRect;

    private final AspectRatio sampleAspectRatio;

    final Map<String, String> metadata;
    /**
     * Caller-supplied options; createStream reads one color-gamma key from it.
     */
    private final Map<String, String> options;

    VideoStream(MediaSource source,
                AVFormatContext formatContext,
                AVStream info,
                Map<String, String> options,
                ContainerFormat containerFormat) {
        super(source, formatContext, info);
        this.options = options;
        metadata = AVDictionary.avDictToMap(info.metadata());
        width = codecParameters.width();
        height = codecParameters.height();
        // toRational may return null, leaving avgFrameRate null. It must be set before probing,
        // because probeFrames compares it with the r_frame_rate-based rate.
        Rational rational = info.avg_frame_rate().toRational();
        avgFrameRate = rational != null ? FrameRate.fromRational(rational) : null;

        // Defaults come from the stream and codec parameters. probeFrames only overwrites values
        // it can improve, so without a decoder these defaults are final.
        ProbeResult probeResult = new ProbeResult();
        probeResult.startTime = this.startTime;

        probeResult.crop = cropFor(codecId, width, height);
        probeResult.sampleAspectRatio = sampleAspectRatioOf(info, codecParameters);

        // Null for containers not listed in fieldOrderOf, which leaves the decoded first frame to
        // decide.
        probeResult.fieldOrder = fieldOrderOf(codecParameters, containerFormat);
        probeResult.variableFrameRate = false;

        // Without a decoder no probing happens, and the variable-frame-rate flag stays false.
        if (codec != null) {
            log.debug("Decoding frames to enhance metadata");
            probeFrames(probeResult);
        }

        this.startTime = probeResult.startTime;
        this.cropRect = probeResult.crop;

        this.sampleAspectRatio = probeResult.sampleAspectRatio;

        // A field order still unknown after probing falls back to PROGRESSIVE. This must come
        // before frameRateOf, which calls isInterlaced on it.
        this.fieldOrder = probeResult.fieldOrder != null ? probeResult.fieldOrder : FieldOrder.PROGRESSIVE;
        this.interlaced = probeResult.variableFrameRate;

        this.realFrameRate = frameRateOf(info, fieldOrder);
    }

    @Override
    public StreamInfo createStream() {
        log.debug("New VideoStream");

        ParamsBuilder params = new ParamsBuilder();
        addBaseParams(params);

        // Pixel format
        PixelFormat pixelFormat = pixelFormatOf(codecParameters);
        // pixelFormatOf above throws IllegalArgumentException for a deprecated full-range format
        // whose color range isn't JPEG.
        params.setPixelFormat(pixelFormat);

        // Rotation
        String rotateTag = metadata.get("rotate");
        // A missing or empty rotate tag means 0; a non-numeric tag makes parseFloat throw
        // NumberFormatException.
        float rotation = Strings.isNullOrEmpty(rotateTag) ? 0.0f : Float.parseFloat(rotateTag);
        params.setRotation(rotation);

        params.setFieldOrder(fieldOrder);

        params.setFrameRate(realFrameRate);
        params.setFrameRateKnown(true);

        params.setAverageFrameRate(avgFrameRate);

        /* Size */
        params.setWidth(width);
        params.setHeight(height);

        /* Aspect Ratio */
        params.setSampleAspectRatio(sampleAspectRatio);

        // Keyframe timestamps
        long[] keyframeTs = readKeyframeTimestamps(stream, codecId);
        // keyframeTs is null for unknown or intra-only codecs and for streams without an index,
        // and is then passed on as null.
        params.setKeyframeTimestamps(keyframeTs);

        // Extra Data
        addExtradata(params, codecParameters, codecId, fourCC);

        // Encoder
        String encoder = AvMetadata.lookup(metadata, "encoder");
        // The Encoder attribute is added only when the metadata lookup yields a non-empty value.
        if (!Strings.isNullOrEmpty(encoder)) {
            params.putAttribute(Encoder.class, Encoder.of(encoder));
        }

        params.setCropRect(cropRect);

        // Color primaries, transfer, matrix and range come from the codec parameters, not from
        // decoded frames.
        params.setColorPrimaries(codecParameters.color_primaries().toColorPrimaries());
        params.setTransferCharacteristic(codecParameters.color_trc().toTransferCharacteristic());
        params.setColorMatrix(codecParameters.color_space().toColorMatrix());
        params.setColorRange(codecParameters.color_range().toColorRange());

        // Gamma comes from the caller's options, not from the stream, and is set only when
        // non-empty.
        String gammaSxs = this.options.get("com.arri.camera.ColorGammaSxS");
        if (!Strings.isNullOrEmpty(gammaSxs)) {
            params.setColorGamma(gammaSxs);
        }

        // Profile and level are attached only when the codec-specific lookup yields a value.
        Profile profile = FFProfile.fromValue(codecParameters.codec_id(), codecParameters.profile()).toProfile();
        if (profile != null) {
            params.putAttribute(Profile.class, profile);
        }

        Level level = FFProfile.fromLevel(codecParameters.codec_id(), codecParameters.level());
        if (level != null) {
            params.putAttribute(Level.class, level);
        }


        // Carries the result of the timestamp heuristic in probeFrames.
        params.setVariableFrameRate(interlaced);

        return params.build();
    }

    /**
     * Opens a decoder on the codec parameters and reads packets until one video frame decodes; if
     * the declared rates disagree, it gathers up to 100 video packet timings to decide whether the
     * rate varies. Results go into probeResult. The frame and context are freed on every exit, and
     * FfmpegException from reading or decoding is rethrown wrapped in RuntimeException.
     */
    private void probeFrames(ProbeResult probeResult) {

        AVFrame frame = null;
        AVCodecContext context = null;

        try {

            context = AVCodecContext.alloc(codec);

            this.codecParameters.to_context(context.ptr);

            context.thread_count(1);

            context.open(codec, null);

            // Derive the sample aspect ratio from the coded size and the crop rect
            if (probeResult.crop != null) {

                int codedWidth = context.coded_width();
                int codedHeight = context.coded_height();

                log.debug("Coded dimensions: {}x{}, dimensions: {}x{}",
                        codedWidth, codedHeight,
                        width, height);

                // Falls back to the stream size only when both coded dimensions are non-positive;
                // a single non-positive dimension passes through.
                if (codedWidth <= 0 && codedHeight <= 0) {
                    codedWidth = width;
                    codedHeight = height;
                }

                AspectRatio frameAspect = AspectRatio.of(codedWidth, codedHeight);
                AspectRatio cropAspect = AspectRatio.of((int) probeResult.crop.width(), (int) probeResult.crop.height());

                // The new SAR is frameAspect × SAR ÷ cropAspect. For example, coded 720x608, a
                // 720x576 crop and SAR 1:1 give 720/608 × 576/720 = 576/608, i.e. 18:19.
                probeResult.sampleAspectRatio = AspectRatio.fromRational(AspectRatio.fromRational(frameAspect
                        .multiply((Rational) probeResult.sampleAspectRatio))
                        .multiply((Rational) cropAspect.reciprocal())
                );
            }

            frame = AVFrame.alloc();


            // VFR probing starts only when the r_frame_rate-based rate, with the constructor's
            // field-order fallback, differs from the average rate. A null average against a
            // non-null rate counts as a difference; both null count as equal.
            boolean confirmVfr = !Objects.equals(frameRateOf(stream,
                    probeResult.fieldOrder != null ? probeResult.fieldOrder : FieldOrder.PROGRESSIVE), avgFrameRate);
            // Limits: decode one frame within 10 video packets, extend to 100 video packets when
            // VFR is suspected, and stop at 10,000,000 bytes or 1000 packets of any stream.
            int minFrames = 1;
            int frameCount = 0;
            int maxFrameProbingBytes = 10000000;
            int maxPackets = 1000;
            int maxVideoPackets = 10;
            int maxVideoPacketsIfVFR = 100;
            int probedBytes = 0;

            // Timing of each video packet read, sorted later for the VFR test.
            List<PacketInfo> packets = new LinkedList<>();

            int packetNo = 0;
            int videoPackets = 0;

            // With matching rates, the loop ends once a frame is decoded or 10 video packets are
            // read. With mismatched rates, it goes on to 100 video packets even after a frame is
            // decoded. The byte and packet caps apply in both cases.
            while (((frameCount < minFrames && (videoPackets < maxVideoPackets))
                    || (confirmVfr && videoPackets < maxVideoPacketsIfVFR))
                    && probedBytes < maxFrameProbingBytes
                    && packetNo < maxPackets) {

                // packetNo++ sits in the log arguments, which Java evaluates even when trace is
                // off. It is the only increment of packetNo, so moving or dropping this call would
                // break the 1000-packet cap.
                log.trace("Reading packet #{}, probedBytes {}, videoPacketCount {}", packetNo++, probedBytes, videoPackets);

                // A fresh packet each iteration; the finally block frees it on every path,
                // including break and continue.
                AVPacket packet = AVPacket.allocAndInit();

                try {
                    try {
                        // End of input ends probing with whatever has been gathered so far.
                        int ret = formatContext.peekFrame(packet);

                        // Stop probing at the end of the input
                        if (ret == AVUtilLib.AVERROR_EOF) {
                            break;
                        }
                    } catch (FfmpegException e) {
                        throw new RuntimeException(String.format("Error peeking frame %d", frameCount), e);
                    }

                    // Packets of every stream count toward the byte limit, not only video.
                    probedBytes += packet.size();

                    // Packets of other streams are released and skipped; they don't count as video
                    // packets.
                    if (packet.stream_index() != stream.index()) {
                        packet.unref();
                        continue;
                    }

                    log.trace("Video packet: {}, probed bytes so far {}", packetNo - 1, probedBytes);
                    // Timing is recorded for every video packet, including those read after the
                    // first frame is decoded.
                    packets.add(new PacketInfo(packet.dts(), packet.pts(), packet.duration()));

                    videoPackets++;

                    // Decoding stops once minFrames frames have come out; later packets only add
                    // timing data.
                    if (frameCount < minFrames) {
                        try {
                            // A packet may be consumed without producing a frame, so frameCount
                            // rises only when decode_video2 returns true.
                            if (context.decode_video2(frame, packet)) {
                                log.debug("Probing frame: {}", frameCount);
                                if (frameCount == 0) {
                                    long bestEffortTimestamp = frame.best_effort_timestamp();

                                    log.debug("PTS of first frame: {}", frame.pts());
                                    log.debug("Packet PTS of first frame: {}", frame.pkt_pts());
                                    log.debug("BestEffortTimestamp of first frame: {}", bestEffortTimestamp);


                                    // The first frame's best-effort timestamp replaces the start
                                    // time when it is set and differs. For example, a start of 0
                                    // with a first frame at 3003 becomes 3003 in the stream's time
                                    // base.
                                    if (bestEffortTimestamp != AVUtilLib.AV_NOPTS_VALUE &&
                                            bestEffortTimestamp != probeResult.startTime.value) {
                                        log.debug("Correcting video stream start time from {} to {}",
                                                probeResult.startTime, bestEffortTimestamp);
                                        probeResult.startTime = Timestamp.of(bestEffortTimestamp, timeBase);
                                    }
                                }
                                // The frame's field order is used only when the container gave
                                // none; a value from fieldOrderOf is never overwritten.
                                if (probeResult.fieldOrder == null && frame.interlaced_frame() > 0) {
                                    probeResult.fieldOrder = frame.top_field_first() == 0 ?
                                            FieldOrder.BOTTOM_FIELD_FIRST_SPATIAL :
                                            FieldOrder.TOP_FIELD_FIRST_SPATIAL;
                                }
                                frameCount++;
                            }
                        } catch (FfmpegException e) {
                            throw new RuntimeException(String.format("Error decoding frame %d", frameCount), e);
                        }
                    }
                } finally {
                    if (packet != null) {
                        packet.free();
                    }
                }
            }

            log.trace("Probing stopped after {} bytes, {} packets ({} video)", probedBytes, packetNo, videoPackets);

            // Without a decoded frame, the field order stays as the container set it, possibly
            // null.
            if (frameCount == 0 && log.isDebugEnabled()) {
                log.debug("No frame found after probing {} bytes, {} packets ({} video). Interlaced " +
                        "info not reliable.", probedBytes, packetNo, videoPackets);
            }

            final int vfrMinVFRSample = 20;
            final int vfrOutlierTrim = 10;
            // With 20 or fewer video packets, the statistics are skipped, and a rate mismatch
            // alone keeps the stream marked as VFR.
            if (confirmVfr && packets.size() > vfrMinVFRSample) {

                // Sorting by pts puts packets in presentation order, so consecutive pts
                // differences are frame distances rather than decode-order jumps.
                packets.sort(Comparator.comparingLong(i -> i.pts));

                // Trim the tail of the packets sorted by pts
                packets.subList(Math.min(maxVideoPacketsIfVFR, packets.size()) -1 - vfrOutlierTrim, packets.size()).clear();

                // Integer.MAX_VALUE and -1 are sentinels that the first sample replaces.
                long frameDurMin = Integer.MAX_VALUE;
                long frameDurMax = -1;
                long frameDurSum = 0;
                boolean durationsValid = true;

                long intraFrameDistMin = Integer.MAX_VALUE;
                long intraFrameDistMax = -1;
                long intraFrameDistSum = 0;

                for (int i = 0; i < packets.size(); i++) {

                    PacketInfo packet = packets.get(i);

                    // A non-positive duration ends the scan and by itself confirms VFR; the min,
                    // max and sums gathered so far are then partial and only logged.
                    if (packet.duration <= 0) {
                        durationsValid = false;
                        break;
                    }

                    frameDurSum += packet.duration;
                    if (packet.duration < frameDurMin) {
                        frameDurMin = packet.duration;
                    }
                    if (packet.duration > frameDurMax) {
                        frameDurMax = packet.duration;
                    }

                    // Distances start at the second packet, giving size - 1 of them, which matches
                    // the divisor of intraDistAvg.
                    if (i > 0) {

                        PacketInfo lastPacket = packets.get(i - 1);
                        long pts_diff = packet.pts - lastPacket.pts;

                        intraFrameDistSum += pts_diff;
                        if (pts_diff < intraFrameDistMin) {
                            intraFrameDistMin = pts_diff;
                        }
                        if (pts_diff > intraFrameDistMax) {
                            intraFrameDistMax = pts_diff;
                        }
                    }
                }
                // The averages are only logged and play no part in the decision.
                double frameDurAvg = (double) frameDurSum / packets.size();
                double intraDistAvg = (double) intraFrameDistSum / (packets.size() - 1);

                // A constant rate needs every duration equal and every pts step equal. Durations
                // all 1001 with steps all 1001 clear the flag, while a single step of 2002 keeps
                // it.
                confirmVfr = (!durationsValid)
                        || (frameDurMin != frameDurMax)
                        || (intraFrameDistMin != intraFrameDistMax);

                log.debug("VFR heuristics result {} analyzing {} video packets, frame duration min/max/avg {}/{}/{}," +
                                " timestamp distance min/max/avg {}/{}/{}",
                        confirmVfr, packets.size(),
                        frameDurMin, frameDurMax, frameDurAvg,
                        intraFrameDistMin, intraFrameDistMax, intraDistAvg);
            }

            log.debug("Interlaced: {}", probeResult.fieldOrder);
            log.trace("Checking for interlaced content done");

            // Holds the initial rate mismatch when too few packets were seen, otherwise the
            // heuristic result.
            probeResult.variableFrameRate = confirmVfr;

        } finally {
            // The frame and decoder context are freed on success and on any exception; packets are
            // freed per iteration inside the loop.
            if (frame != null) {
                frame.free();
            }
            if (context != null) {
                context.free();
            }
        }
    }

    /**
     * Returns index timestamps of keyframe entries in index order. It returns null when the codec
     * is unknown or intra-only, or the stream has no index. When no entry qualifies, it returns an
     * empty array.
     */
    private static long[] readKeyframeTimestamps(AVStream stream, CodecIds codecId) {

        long[] keyframeTs = null;
        // Intra-only codecs get no list, since every frame is a keyframe there.
        if (codecId != null && !((MediaFormats) codecId).isIntraOnly()) {

            if (stream.index_entries() != null) {

                Pointer indexEntries = stream.index_entries();

                // Scan entries for MIN_DISTANCE == 0
                List<Long> timestamps = new ArrayList<>();
                for (int i = 0; i < stream.nb_index_entries(); i++) {
                    AVIndexEntry entry = (AVIndexEntry) indexEntries.get(i);
                    if (log.isTraceEnabled()) {
                        log.trace("entry pos={}, timestamp={}, min_distance={}",
                                entry.pos(),
                                entry.timestamp(),
                                entry.min_distance());
                    }
                    // min_distance 0 marks an entry that is itself a keyframe.
                    if (entry.min_distance() == 0) {
                        timestamps.add(entry.timestamp());
                    }
                }

                // Unboxes into a primitive array for the builder.
                keyframeTs = new long[timestamps.size()];
                for (int i = 0; i < keyframeTs.length; i++) {
                    keyframeTs[i] = timestamps.get(i);
                }
            }
        }

        return keyframeTs;
    }

    /**
     * Returns the codec parameters' field order for MXF, MPEG-PS, MPEG-TS, AVI and MKV. For any
     * other container, including null, it returns null, so the constructor can try the decoded
     * frame instead.
     */
    private static FieldOrder fieldOrderOf(AVCodecParameters codecParameters,
                                           ContainerFormat containerFormat) {
        FieldOrder fieldOrder = null;

        // Only these containers take the field order from the codec parameters
        if (ContainerFormat.MXF.equals(containerFormat) ||
                ContainerFormat.MPEG_PS.equals(containerFormat) ||
                ContainerFormat.MPEG_TS.equals(containerFormat) ||
                ContainerFormat.AVI.equals(containerFormat) ||
                ContainerFormat.MKV.equals(containerFormat)) {
            fieldOrder = codecParameters.field_order().toFieldOrder();
        }

        return fieldOrder;
    }

    /**
     * Needs a non-null field order whenever the stream has an r_frame_rate. For interlaced streams
     * at or above INTERLACED_DOUBLING_THRESHOLD, FrameRate.of receives the doubled denominator, so
     * a passing 50/1 becomes 50/2.
     */
    private static FrameRate frameRateOf(AVStream info, FieldOrder fieldOrder) {

        Rational base = info.r_frame_rate().toRational();
        FrameRate frameRate = base != null ? FrameRate.fromRational(base) : null;

        // Double the frame rate of interlaced streams
        if (frameRate != null && fieldOrder.isInterlaced() && frameRate.doubleValue() >= FrameRate.INTERLACED_DOUBLING_THRESHOLD.doubleValue()) {
            FrameRate scaled = FrameRate.of(frameRate.numerator(), frameRate.denominator() * 2);
            log.debug("Correcting interlaced frame rate {} to {}", frameRate, scaled);
            frameRate = scaled;
        }

        return frameRate;
    }

    /**
     * The stream's SAR takes precedence over the codec parameters' SAR. A zero numerator means
     * unset, and 1:1 is used when both are unset.
     */
    private static AspectRatio sampleAspectRatioOf(AVStream info, AVCodecParameters codecParameters) {
        AspectRatio sampleAspectRatio = AspectRatio.of(1, 1);
        AVRational infoAspect = info.sample_aspect_ratio();
        AVRational codecParamAspect = codecParameters.sample_aspect_ratio();
        if (infoAspect.num() != 0) {
            sampleAspectRatio = AspectRatio.of(infoAspect.num(), infoAspect.den());
        } else if (codecParamAspect.num() != 0) {
            sampleAspectRatio = AspectRatio.of(codecParamAspect.num(), codecParamAspect.den());
        }
        return sampleAspectRatio;
    }

    /**
     * Deprecated full-range formats map to their MPEG-range counterpart, with the full range
     * expected in color_range; checkArgument throws IllegalArgumentException when it isn't JPEG.
     */
    private static PixelFormat pixelFormatOf(AVCodecParameters codecParameters) {
        AVPixelFormat av_pixelFormat = AVPixelFormat.fromValue(codecParameters.format());
        PixelFormat pixelFormat;
        if (av_pixelFormat.isDeprecatedFullRange()) {
            Preconditions.checkArgument(codecParameters.color_range() == AVColorRange.AVCOL_RANGE_JPEG);
            av_pixelFormat = av_pixelFormat.toMPEGRange();
        }
        pixelFormat = av_pixelFormat.toPixelFormat();
        return pixelFormat;
    }

    /**
     * Copies the codec extradata and attaches it under an attribute key naming its format; nothing
     * is attached when there is no extradata.
     */
    private static void addExtradata(
            ParamsBuilder params, AVCodecParameters codecParameters,
            CodecIds codecId, FourCC fourCC) {

        if (codecParameters.extradata() == null) {
            return;
        }

        int extradataSize = codecParameters.extradata_size();
        byte[] extradata = codecParameters.extradata().readBytes(new byte[extradataSize]);

        Object extraData;
        if (codecId != null && codecId.equals(CodecIds.H264)) {
            ByteBuffer extra = ByteBuffer.wrap(extradata);
            extra.order(ByteOrder.BIG_ENDIAN);

            // A first byte of 1 is taken as an avcC record with configuration version 1; otherwise
            // the data must begin with an Annex B start code.
            if (extra.get(0) == 1) {
                // In avcC, byte 4 holds the NAL length size minus one in its low two bits, under
                // reserved one bits. Any other value only logs a warning, and the data is still
                // tagged avcC.
                if ((extra.get(4) & 0xff) != 0xff) {
                    log.warn("avcCData uses 3 byte NAL size");
                }
                // Each wrapper returns a new ByteBuffer over the same array on every call, so one
                // reader's position doesn't affect another's.
                extraData = (AvcCExtradata) () -> ByteBuffer.wrap(extradata);
            } else {
                // Check if first 3 bytes of the extradata are 0x000001
                // or if the first 4 bytes of the extradata are 0x00000001
                Preconditions.checkArgument(extra.limit() >= 3 &&
                                (extra.get(0) == 0 && extra.get(1) == 0 && extra.get(2) == 1) ||
                                (extra.limit() >= 4 && extra.asIntBuffer().get(0) == 1),
                        "Expected h264 extradata to be in Annex B format");
                // The check above accepts 00 00 01, or 00 00 00 01 read as a big-endian int;
                // anything else throws IllegalArgumentException.
                extraData = (AnnexBExtradata) () -> ByteBuffer.wrap(extradata);
            }
        } else if (CodecIds.HEVC.equals(codecId)) {
            // HEVC extradata is tagged hvcC without checking its layout.
            extraData = (HvcCExtradata) () -> ByteBuffer.wrap(extradata);
        } else if (FourCC.of("mp4v").equals(fourCC)) {
            // Other codecs are matched by the mp4v FourCC.
            extraData = (Mp4vExtradata) () -> ByteBuffer.wrap(extradata);
        } else {
            log.debug("Found unknown video extradata");
            // Any other extradata is kept under the generic source key.
            extraData = (ExtraDataSource) () -> ByteBuffer.wrap(extradata);
        }

        // The instanceof chain picks the attribute key matching the interface chosen above, with
        // the generic key last.
        if (extraData instanceof AvcCExtradata) {
            params.putAttribute(AvcCExtradata.class, extraData);
        } else if (extraData instanceof HvcCExtradata) {
            params.putAttribute(HvcCExtradata.class, extraData);
        } else if (extraData instanceof AnnexBExtradata) {
            params.putAttribute(AnnexBExtradata.class, extraData);
        } else if (extraData instanceof Mp4vExtradata) {
            params.putAttribute(Mp4vExtradata.class, extraData);
        } else {
            params.putAttribute(ExtraDataSource.class, extraData);
        }
    }

    /**
     * Returns a crop only for IMX streams of 720x608 or 720x512. It passes the width, the height
     * less 32, then 32 and 0 to CropRect.of, e.g. 720, 576, 32, 0. Otherwise it returns null,
     * which also skips the aspect correction in probeFrames.
     */
    private static CropRect cropFor(CodecIds codecId, int w, int h) {

        HashSet<ImageSize> mediaDimensions = Sets.newHashSet(
                ImageSize.of(720, 608),
                ImageSize.of(720, 512)
        );

        double cropTop = 0, cropBottom = 32, cropLeft = 0;
        if (MediaFormats.IMX.equals(codecId) && mediaDimensions.contains(ImageSize.of(w, h))) {
            return CropRect.of(w - cropLeft, h - cropBottom, cropBottom, cropTop);
        }

        return null;
    }
}
