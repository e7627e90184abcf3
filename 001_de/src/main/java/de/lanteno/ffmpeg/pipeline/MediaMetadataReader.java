/*
 * Turns an opened FFmpeg format context into this library's container and stream metadata objects.
 * extractMetadata first works out the container format from the demuxer, container tags or file
 * extension. It then runs stream info discovery and hands each stream, by media type, to a video,
 * audio, subtitle or data method. Each of those methods takes its timing from createStreamSettings
 * and its track URI from createTrackUri. Afterwards the container timecode, encoder names and
 * creation time are derived from the container tags and the first video, audio and tmcd streams.
 * extractImageMetadata is a separate path for image demuxers that builds a single picture stream
 * with placeholder timing.
 */
package de.lanteno.ffmpeg.pipeline;

import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;
import com.google.common.base.Strings;
import com.google.common.collect.Sets;

import de.lanteno.base.DateFormats;
import de.lanteno.ffmpeg.FfmpegFormats;
import de.lanteno.ffmpeg.FfmpegCodec;
import de.lanteno.ffmpeg.FfmpegException;
import de.lanteno.ffmpeg.sidedata.DataProvider;
import de.lanteno.ffmpeg.sidedata.StreamIndex;
import de.lanteno.ffmpeg.jni.avcodec.AVCodec;
import de.lanteno.ffmpeg.jni.avcodec.AVCodecContext;
import de.lanteno.ffmpeg.jni.avcodec.AVCodecID;
import de.lanteno.ffmpeg.jni.avcodec.AVCodecLib;
import de.lanteno.ffmpeg.jni.avcodec.AVCodecParameters;
import de.lanteno.ffmpeg.jni.avcodec.AVPacket;
import de.lanteno.ffmpeg.jni.avcodec.FFProfile;
import de.lanteno.ffmpeg.jni.avformat.AVFormatContext;
import de.lanteno.ffmpeg.jni.avformat.AVIndexEntry;
import de.lanteno.ffmpeg.jni.avformat.AVInputFormat;
import de.lanteno.ffmpeg.jni.avformat.AVStream;
import de.lanteno.ffmpeg.jni.avutil.AVColorRange;
import de.lanteno.ffmpeg.jni.avutil.AVDictionary;
import de.lanteno.ffmpeg.jni.avutil.AVFrame;
import de.lanteno.ffmpeg.jni.avutil.AVMediaType;
import de.lanteno.ffmpeg.jni.avutil.AVPixelFormat;
import de.lanteno.ffmpeg.jni.avutil.AVRational;
import de.lanteno.ffmpeg.jni.avutil.AVSampleFormat;
import de.lanteno.ffmpeg.jni.avutil.AVUtilLib;
import de.lanteno.content.ByteSource;
import de.lanteno.content.ContentType2;
import de.lanteno.content.IoSource;
import de.lanteno.collect.ArrayUtils;
import de.lanteno.content.ResourceException;
import de.lanteno.file.FileUtils;
import de.lanteno.jni.BytePointer;
import de.lanteno.jni.PPointer;
import de.lanteno.jni.Pointer;
import de.lanteno.math.IntRational;
import de.lanteno.media.av.AlternateChannelLayouts;
import de.lanteno.media.av.AspectRatio;
import de.lanteno.media.codec.ContainerFormat;
import de.lanteno.media.codec.ChannelLayout;
import de.lanteno.media.av.ChannelLayouts;
import de.lanteno.media.av.CleanAperture;
import de.lanteno.media.av.Codec2;
import de.lanteno.media.av.ColorMatrix;
import de.lanteno.media.av.ColorPrimaries;
import de.lanteno.media.av.ColorRange2;
import de.lanteno.media.av.DataCodec;
import de.lanteno.media.av.Demuxer;
import de.lanteno.media.av.ScanOrder;
import de.lanteno.media.av.FourCC;
import de.lanteno.media.av.FrameRate;
import de.lanteno.media.av.MediaDescriptor;
import de.lanteno.media.av.NamedBase;
import de.lanteno.media.av.PixelFormat;
import de.lanteno.media.av.Resolution;
import de.lanteno.media.av.SampleFormat;
import de.lanteno.media.av.StreamCodec;
import de.lanteno.media.av.SubtitleCodec;
import de.lanteno.media.av.ColorSpace;
import de.lanteno.media.av.VideoCodec;
import de.lanteno.media.av.streams.AudioStream;
import de.lanteno.media.av.streams.MediaContainer;
import de.lanteno.media.av.streams.MetaStream;
import de.lanteno.media.av.streams.Stream2;
import de.lanteno.media.av.streams.StreamPair;
import de.lanteno.media.av.streams.TextStream;
import de.lanteno.media.av.streams.VideoStream;
import de.lanteno.media.av.container.impl.AVContainerBuilder;
import de.lanteno.media.av.container.impl.AudioStreamBuilder;
import de.lanteno.media.av.container.impl.DataStreamBuilder;
import de.lanteno.media.av.container.impl.PictureContainerBuilder;
import de.lanteno.media.av.container.impl.SubtitleStreamBuilder;
import de.lanteno.media.av.container.impl.VideoStreamBuilder;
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
import de.lanteno.xml2.XmlText;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
* reads metadata from containers and creates the stream objects as well as the stuff that trickles down
* from the container to the streams.
*/
class MediaMetadataReader {

    /**
     * Per-instance logger for debug, trace and warning output. The static helpers
     * getChannelLayout, createExtradataMetaData and createStreamSettings cannot use it and do not
     * log.
     */
    private Logger log = LoggerFactory.getLogger(MediaMetadataReader.class);

    /**
     * Builds the video stream from the codec parameters and decodes up to one frame, which
     * corrects the start time and supplies a field order when the container has none. The codec
     * stays null if no decoder is found or its name is not in FfmpegCodec. Throws
     * IllegalArgumentException for AV_CODEC_ID_NONE, and RuntimeException when peeking or decoding
     * fails.
     */
    private VideoStream createVideoStreamMetaData(AVFormatContext inputFormatContext, AVStream stream, ByteSource input,
                                                  VideoStreamBuilder builder, ContainerFormat containerFormat) {
        log.debug("newVideoStreamMetaData {}", input);
        AVCodecParameters codecParameters = stream.codecpar().get();
        // extractMetadata only calls this method for video streams, so this check guards other
        // callers. A wrong type fails with IllegalArgumentException before any decoder work
        // starts.
        Preconditions.checkArgument(codecParameters.codec_type() == AVMediaType.AVMEDIA_TYPE_VIDEO,
                                    "invalid stream type, not video");

        // The tag is kept both for the builder and for the error message below when the codec id
        // is NONE.
        FourCC codecTag = codecParameters.codec_tag();

        Codec2 codec = null;

        AVCodecID codecId = codecParameters.codec_id();
        log.debug("Video stream codec id {}", codecId);

        // AV_CODEC_ID_NONE means the demuxer could not identify the codec at all, so no decoder
        // lookup or decode attempt is possible.
        if (codecId == AVCodecID.AV_CODEC_ID_NONE) {
            throw new IllegalArgumentException("unknown codec " + (codecTag != null ? ", fourCC was " + codecTag : ""));
        }

        FfmpegCodec ffmpegCodec = null;
        // ProRes is looked up by FfmpegCodec.PRORES's decoder name. Every other codec id goes
        // through find_decoder.
        if (codecId == AVCodecID.AV_CODEC_ID_PRORES) {
            ffmpegCodec = FfmpegCodec.PRORES;
        }
        // PRORES is resolved by the decoder name stored in FfmpegCodec. All other ids use the
        // default decoder FFmpeg registers for that id. Either lookup may return null, which
        // leaves codec null.
        AVCodec avCodec = ffmpegCodec != null
                ? AVCodec.find_decoder_by_name(ffmpegCodec.getName())
                : AVCodec.find_decoder(codecId);

        if (avCodec != null) {
            log.debug("Using video avcodec {} for {}", avCodec.name(), input);

            // toCodecType maps the decoder name through FfmpegCodec and returns null for names it
            // does not know. The stream is still built in that case, just with a null codec.
            codec = toCodecType(avCodec);

            if (codec == null) {
                log.warn("unknown video codec {} for {}", avCodec.name(), input);
            }
        }
        // The cast to VideoCodec a few lines below relies on this check. A decoder that maps to an
        // audio or data specification fails here with IllegalStateException.
        Preconditions.checkState(null == codec || codec instanceof VideoCodec,
                                 "found non-video codec " + codec);

        // Stays null for lossless codecs, for an unknown codec, or when the demuxer built no
        // index. Otherwise it holds the timestamps of the selected index entries, in stream time
        // base ticks.
        long[] timeStamps = null;
        if (null != codec && !((VideoCodec) codec).isLossless()
                && 0 < stream.index_get_entries_count()) {
            List<Long> tmp = new ArrayList<>();
            // The entry count is re-read from the stream on every pass. The loop relies on the
            // index not changing while it runs.
            for (int i = 0; i < stream.index_get_entries_count(); i++) {
                AVIndexEntry entry = stream.index_get_entry(i).get();
                if (log.isTraceEnabled()) {
                    log.trace("entry pos=" + entry.pos() + ", timestamp=" + entry.timestamp() +
                                      ", min_distance=" + entry.min_distance());
                }
                // Only index entries whose min_distance is zero contribute a timestamp. All other
                // entries are only traced.
                if (0 == entry.min_distance()) {
                    tmp.add(entry.timestamp());
                }
            }
            // Copies the boxed list into a primitive array, keeping index order, because the
            // builder takes a long[].
            timeStamps = new long[tmp.size()];
            for (int i = 0; i < timeStamps.length; i++) {
                timeStamps[i] = tmp.get(i);
            }
        }

        // Stream-level tags. The timecode found here is only logged, because extractMetadata reads
        // the same stream tag again when the container has no timecode of its own.
        Map<String, String> tags = AVDictionary.avDictToMap(stream.metadata());
        String timecode = tags.get("timecode");
        if (timecode != null)
            log.debug("timecode from video stream {}", timecode);

        float rotate = 0;
        String rotateTag = tags.get("rotate");
        if (!Strings.isNullOrEmpty(rotateTag)) {
            // A non-numeric rotate tag throws NumberFormatException out of this method and aborts
            // metadata extraction for the whole container.
            rotate = Float.valueOf(rotateTag);
        }

        // The timing object is mutable. The decode loop below may replace its start value before
        // the builder reads it.
        StreamTiming timing = createStreamSettings(inputFormatContext, stream);

        // r_frame_rate may convert to a null rational. In that case frameRate stays null, and the
        // interlaced rate correction further down is skipped.
        IntRational avFrameRate = stream.r_frame_rate().toRational();
        FrameRate frameRate = avFrameRate != null ? FrameRate.fromRational(avFrameRate) : null;

        // The average frame rate is passed through unchanged. It is not used for the interlace
        // correction.
        IntRational avAvgFrameRate = stream.avg_frame_rate().toRational();
        FrameRate avgFrameRate = avAvgFrameRate != null ? FrameRate.fromRational(avAvgFrameRate) : null;

        boolean isFixedFrameRate = true;

        int codedWidth = codecParameters.width();
        int codedHeight = codecParameters.height();

        AVRational avSampleAspectRatio = stream.sample_aspect_ratio();
        AVRational codecSampleAspectRatio = codecParameters.sample_aspect_ratio();
        log.debug("SAR (stream): " + avSampleAspectRatio.num() + " : " + avSampleAspectRatio.den());
        log.debug("SAR (codec parameters): " + codecParameters.sample_aspect_ratio().num() +
                          " : " + codecParameters.sample_aspect_ratio().den());


        // Square pixels are the default. The stream's sample aspect ratio takes priority over the
        // codec parameters, and a numerator of 0 means unset. Example: stream 0/1 and codec 16/15
        // give 16:15; both 0 give 1:1.
        AspectRatio pixelRatio = AspectRatio.of(1, 1);
        if (avSampleAspectRatio.num() != 0) {
            pixelRatio = AspectRatio.of(avSampleAspectRatio.num(), avSampleAspectRatio.den());
        } else if (codecSampleAspectRatio.num() != 0) {
            pixelRatio = AspectRatio.of(codecSampleAspectRatio.num(), codecSampleAspectRatio.den());
        }

        // fix deprecated pixelFormat and colorRange values
        AVPixelFormat pixelFormatRaw = AVPixelFormat.fromValue(codecParameters.format());
        // Deprecated full-range pixel formats must come with the JPEG color range, otherwise
        // checkArgument throws. The format is then replaced by its MPEG-range equivalent, so the
        // range is carried only by the color range value.
        if (pixelFormatRaw.isDeprecatedFullRange()) {
            Preconditions.checkArgument(codecParameters.color_range() == AVColorRange.AVCOL_RANGE_JPEG);
            pixelFormatRaw = pixelFormatRaw.toMPEGRange();
        }
        PixelFormat pixelFormat = pixelFormatRaw.toPixelFormat();


        // Extradata is copied into a Java byte array of extradata_size bytes. Each provider lambda
        // below wraps that same array, so every call returns a new buffer position over the same
        // bytes.
        Object extradata = null;
        if (codecParameters.extradata() != null) {
            int size = codecParameters.extradata_size();
            byte[] data = codecParameters.extradata().getBytes2(new byte[size]);

            if (null != codec && codec.equals(Codec2.H264)) {


                ByteBuffer buffer = ByteBuffer.wrap(data);
                buffer.order(ByteOrder.BIG_ENDIAN);

                // A first byte of 0x01 is read as the version of an avcC configuration record. Any
                // other first byte must begin an Annex B start code, either 00 00 01 or 00 00 00
                // 01 (big-endian int value 1).
                byte version = buffer.get(0);
                if (version != 0x01) {
                    boolean isAnnexB = false;
                    // check if this is Annex B format
                    if (buffer.limit() >= 3
                            && buffer.get(0) == 0 && buffer.get(1) == 0 && buffer.get(2) == 1) {
                        isAnnexB = true;
                    } else if (buffer.limit() >= 4
                            && buffer.asIntBuffer().get(0) == 1) {
                        isAnnexB = true;
                    }

                    if (isAnnexB) {
                        // Annex B extradata is registered as raw parameter sets, not as a
                        // configuration record.
                        extradata = (H264ParameterSets) () -> ByteBuffer.wrap(data);
                    } else {
                        // H.264 extradata that is neither avcC nor Annex B aborts metadata
                        // extraction with IllegalStateException.
                        throw new IllegalStateException("expected h264 extradata to be in Annex B format");
                    }
                } else {
                    // Reads the byte at offset 4 of the avcC record. Fewer than 5 bytes would make
                    // this get throw IndexOutOfBoundsException.
                    byte countbyte = buffer.get(4);

                    final int lengthSizeMinusONe = (countbyte & 0xff);
                    // Only a warning is logged. The extradata is registered as H264ConfigData
                    // whatever the value of this byte.
                    if (lengthSizeMinusONe != 0xff) {
                        log.warn("avcCData uses 3 byte NAL size");
                    }

                    extradata = (H264ConfigData) () -> ByteBuffer.wrap(data);
                }

            } else if (Codec2.HEVC.equals(codec)) {
                // HEVC extradata is passed through without any format check.
                extradata = (HevcConfigData) () -> ByteBuffer.wrap(data);
            } else {
                log.debug("found unknown video extradata");
                // Extradata for every other codec, including a null codec, is kept as a generic
                // DataProvider.
                extradata = (DataProvider) () -> ByteBuffer.wrap(data);
            }
        }

        EncoderInfo encoderInfo = null;
        // getTagValue unescapes XML entities and turns an empty tag into null, so
        // EncoderInfo.parse only sees non-empty text.
        String encoder = getTagValue(tags, "encoder");
        if (!Strings.isNullOrEmpty(encoder)) {
            encoderInfo = EncoderInfo.parse(encoder);
        }

        ScanOrder fieldInfo = null;
        // The container's field order is trusted only for these five formats. For every other
        // container fieldInfo stays null here and can only be filled from a decoded frame.
        if (ContainerFormat.QUICKTIME.equals(containerFormat)
                || ContainerFormat.XDCAM422.equals(containerFormat)
                || ContainerFormat.MXF.equals(containerFormat)
                || ContainerFormat.DV.equals(containerFormat)
                || ContainerFormat.AVI.equals(containerFormat)) {

            fieldInfo = codecParameters.field_order().toFieldOrder();
        }

        // Non-null only for IMX streams with a coded size of 720x608 or 720x512. See findCropRect.
        CleanAperture aperture = findCropRect(codec, codedWidth, codedHeight);

        // The reported width and height stay at the coded size even when a clean aperture is set.
        // The crop is described by the aperture alone.
        int videoWidth = codedWidth;
        int videoHeight = codedHeight;

        // decode a few frames to find additional info we need
        log.debug("decoding frames to gather additional metadata");
        AVFrame frame = null;


        // Profile and level are derived from the codec id plus the numeric values in the codec
        // parameters. Each one is added as an extension further down only if it is non-null.
        NamedBase profile = FFProfile.fromValue(codecId, codecParameters.profile()).toProfile();
        MediaDescriptor level = FFProfile.fromLevel(codecId, codecParameters.level());

        // The decoder context is only needed for probing. It is freed in the finally block below,
        // together with the frame.
        AVCodecContext codecContext = AVCodecContext.alloc(avCodec);
        ColorPrimaries colorPrimaries;
        ColorSpace transferCharacteristics;
        ColorMatrix colorMatrix;
        ColorRange2 colorRange;
        try {
            // The order matters: the parameters are copied into the context before it is opened. A
            // single thread keeps the decoder from buffering frames across threads during the
            // short probe.
            codecParameters.to_context(codecContext.ptr);
            codecContext.thread_count(1);
            codecContext.open(avCodec, null);


            // Rescales the pixel aspect ratio from the full coded picture to the cropped aperture,
            // using the decoder's coded size rather than the parameter size.
            if (null != aperture) {
                // adjust the pixel aspect ratio from the coded size to the clean aperture
                int avCodedWidth = codecContext.coded_width();
                int avCodedHeight = codecContext.coded_height();
                log.debug("coded dimensions: " + avCodedWidth + "x" + avCodedHeight
                                  + ", dimensions: " + codedWidth + "x" + codedHeight);
                AspectRatio codedRatio = AspectRatio.of(avCodedWidth, avCodedHeight);
                AspectRatio apertureRatio = AspectRatio.of((int) aperture.getWidth(), (int) aperture.getHeight());
                // New ratio = coded ratio × old pixel ratio × inverse aperture ratio. Example:
                // coded 720x608, old ratio 1:1, aperture 720x576 gives 720/608 × 576/720 =
                // 576/608.
                pixelRatio = AspectRatio.fromRatio(AspectRatio.fromRatio(codedRatio.multiply((IntRational) pixelRatio))
                                                              .multiply((IntRational) apertureRatio.inverse()));
            }

            frame = AVFrame.alloc();


            int framesProbed = 0;

            // probe limits for detecting the interlaced field order
            final int minFrames = 1;
            int codecIterations = 0;
            int videoPacketsCount = 0;
            final int maxProbeSize = 10000000;
            int maxProbeCodecIterations = 1000;
            int maxVideoPacketsToInspect = 10;
            int probedBytes = 0;
            // Probing stops at the first decoded frame, at end of input, after 10,000,000 bytes of
            // packets from any stream, after 1000 packets, or after 10 packets of this stream,
            // whichever comes first.
            while (framesProbed < minFrames && probedBytes < maxProbeSize
                    && codecIterations < maxProbeCodecIterations
                    && videoPacketsCount < maxVideoPacketsToInspect) {
                // codecIterations is incremented inside the log argument. The increment runs even
                // when trace logging is off, because the argument is evaluated before the call.
                log.trace("reading packet #{}", codecIterations++);

                // A fresh packet is allocated on every pass. The inner finally frees it on break,
                // continue and exceptions alike.
                AVPacket tmpPacket = AVPacket.allocAndInit();
                try {
                    try {
                        // End of input ends probing early. In that case framesProbed can stay 0
                        // and no start-time correction is made.
                        if (inputFormatContext.peekFrame(tmpPacket) == AVUtilLib.eofError)
                            break;
                    } catch (FfmpegException e) {
                        throw new RuntimeException(
                                String.format("Error peeking frame %d for input %s", framesProbed, input), e);
                    }

                    // Bytes are counted before the stream filter, so packets from audio and other
                    // streams also count toward maxProbeSize.
                    probedBytes += tmpPacket.size();

                    // Packets from other streams are unreferenced and skipped. They still count
                    // against the packet and byte limits.
                    if (tmpPacket.stream_index() != stream.index()) {
                        tmpPacket.unref();
                        continue; // not a video packet
                    }
                    log.trace("video packet: {}, probed bytes so far {}", codecIterations - 1, probedBytes);
                    // Counts packets of this stream, whether or not they yield a frame.
                    videoPacketsCount++;

                    boolean gotFrame;
                    try {
                        // Send then receive. EAGAIN from receive means the decoder needs more
                        // input before it can return a frame, so it counts as no frame rather than
                        // an error. Any other negative code becomes a RuntimeException.
                        FfmpegException.checkError(AVCodecLib.avcodec_send_packet(codecContext.ptr, tmpPacket.ptr));
                        int err = AVCodecLib.avcodec_receive_frame(codecContext.ptr, frame.ptr);
                        if (err != AVUtilLib.eagainError) {
                            FfmpegException.checkError(err);
                        }
                        gotFrame = err >= 0;
                    } catch (FfmpegException e) {
                        throw new RuntimeException(
                                String.format("Error decoding frame %d for input %s", framesProbed, input), e);
                    }
                    // A decoder that delays output, for example one that buffers reordered frames,
                    // may need several video packets before a frame appears. This is why up to 10
                    // are allowed.
                    if (!gotFrame)
                        continue;
                    log.debug("probing frame: " + framesProbed);
                    // Only the first decoded frame adjusts the start time. Any later frame could
                    // only refine the field order.
                    if (0 == framesProbed) {

                        // correct the start time from the first decoded frame
                        long timestamp = frame.best_effort_timestamp();

                        log.debug("pts of first frame: " + frame.pts());
                        log.debug("bestEffortTimestamp of first frame: " + timestamp);
                        // The best-effort timestamp is in the stream time base. Example: a start
                        // of 0 with a first frame at 1001 ticks sets timing.start to 1001 ticks of
                        // timing.base.
                        if (timestamp != AVUtilLib.noPtsValue) {
                            if (timestamp != timing.start.ticks) {
                                log.debug("correcting video stream start time from "
                                                  + timing.start + " to " + timestamp
                                                  + " for " + input);
                                timing.start = TimeValue.of(timestamp, timing.base);
                            }
                        }


                    }

                    // no field order from the container, use the decoded frame's interlacing flags
                    if (null == fieldInfo && frame.interlaced_frame() > 0) {

                        // top_field_first == 0 means bottom field first
                        fieldInfo = frame.top_field_first() == 0
                                ? ScanOrder.BOTTOM_FIELD_FIRST_SPATIAL
                                : ScanOrder.TOP_FIELD_FIRST_SPATIAL;
                    }

                    // Counting a frame ends the loop, because minFrames is 1.
                    framesProbed++;
                } finally {
                    if (tmpPacket != null)
                        tmpPacket.free();
                }
            }
            log.trace("Probing stopped after {} bytes, {} packets ({} video)",
                      probedBytes, codecIterations, videoPacketsCount);
            // With no decoded frame, the start time is the demuxer's value and the field order
            // depends only on the container.
            if (0 == framesProbed && log.isDebugEnabled()) {
                log.debug("No frame found for {} after probing {} bytes, {} packets ({} video). Interlaced info not reliable.",
                          input, probedBytes, codecIterations, videoPacketsCount);
            }
            log.debug("interlaced: {}", fieldInfo);


            log.trace("checking for interlaced content done");

            log.debug("colorspace: {}", codecParameters.color_space());
            log.debug("color primaries: {}", codecParameters.color_primaries());
            log.debug("color transfer characteristics: {}", codecParameters.color_trc());

            // translate the color info fields



            colorPrimaries = codecParameters.color_primaries().toColorPrimaries();

            // These translations read the codec parameters, not the decoder context. They sit
            // inside the try only so that they run before the finally cleanup.
            transferCharacteristics = codecParameters.color_trc().toTransferCharacteristic();

            colorMatrix = codecParameters.color_space().toColorMatrix();

            colorRange = codecParameters.color_range().toColorRange();
        } finally {
            // Runs whether probing succeeded or threw, releasing the native frame and decoder
            // context. Packets are already freed per iteration.
            if (null != frame)
                frame.free();
            if (null != codecContext)
                codecContext.free();
        }

        // Neither the container nor a decoded interlaced frame gave a field order, so progressive
        // is assumed. fieldInfo is non-null from here on, which the isInterlaced call below
        // depends on.
        if(null == fieldInfo) {
            fieldInfo = ScanOrder.PROGRESSIVE;
        }

        // interlaced content at or above the threshold is reported with the doubled rate
        if (null != frameRate && fieldInfo.isInterlaced()
                && frameRate.doubleValue() >= FrameRate.FPS_50.doubleValue()) {
            // The denominator is doubled and the numerator kept, so a passing rate of 50/1 becomes
            // 50/2.
            FrameRate tmp = FrameRate.of2(frameRate.getNumerator(), frameRate.getDenominator() * 2);
            log.debug("correcting interlaced frame rate " + frameRate + " to " + tmp);
            frameRate = tmp;
        }


        // The codec may be null when no decoder was found or the decoder name is not in
        // FfmpegCodec.
        builder.setCodec(codec);

        if (profile != null)
            builder.addExtensionType(NamedBase.class, profile);
        if (level != null)
            builder.addExtensionType(MediaDescriptor.class, level);

        // Uses the AVStream index, the same number createStreamSettings stores in timing.index and
        // createTrackUri puts in the track URI.
        builder.setIndex(stream.index());

        builder.setFourCC(codecTag);
        builder.setTimeBase(timing.base);
        // timing.bitRate holds the stream bit rate, or -1 when unknown; see createStreamSettings.
        builder.setBitRate(timing.bitRate);
        // A null duration from createStreamSettings means neither the stream nor the container
        // knew it.
        builder.setDuration(timing.duration != null ? timing.duration : TimeValue.INDEFINITE);
        builder.setStartTime(timing.start);
        builder.setFrameRate(frameRate);
        builder.setAvgFrameRate(avgFrameRate);
        builder.setFixedFrameRate(isFixedFrameRate);
        builder.setWidth(videoWidth);
        builder.setHeight(videoHeight);
        builder.setRotationAngle(rotate);
        builder.setPixelAspectRatio(pixelRatio);
        builder.setPixelFormat(pixelFormat);
        builder.setFieldOrderCode(fieldInfo);
        // Null when no timestamp list was built, for example for lossless or unknown codecs.
        builder.setTimestamps(timeStamps);
        // Each extradata lambda implements exactly one of these interfaces. The instanceof chain
        // picks the matching class as the extension key, and DataProvider catches the rest.
        if (null != extradata) {
            if (extradata instanceof H264ConfigData) {
                builder.addExtensionType(H264ConfigData.class, extradata);
            } else if (extradata instanceof HevcConfigData) {
                builder.addExtensionType(HevcConfigData.class, extradata);
            } else if (extradata instanceof H264ParameterSets) {
                builder.addExtensionType(H264ParameterSets.class, extradata);
            } else {
                builder.addExtensionType(DataProvider.class, extradata);
            }
        }
        if (null != encoderInfo)
            builder.addExtensionType(EncoderInfo.class, encoderInfo);
        builder.setCleanAperture(aperture);
        builder.setColorPrimaries(colorPrimaries);
        builder.setTransferCharacteristics(transferCharacteristics);
        builder.setColorMatrix(colorMatrix);
        builder.setColorRange(colorRange);

        // Built from the possibly corrected timing. Only timing.index goes into the URI.
        builder.setUri(createTrackUri(input, timing));

        // A non-zero video_delay is stored as a StreamIndex extension. Zero adds nothing.
        final int videoDelay = codecParameters.video_delay();
        if (0 != videoDelay) {
            builder.addExtensionType(StreamIndex.class, new StreamIndex(videoDelay));
        }

        return builder.buildVideoStream();
    }

    /**
     * Returns an aperture only for IMX at 720x608 or 720x512, dropping 32 lines. Example: 720x608
     * gives 720 by 576, and 720x512 gives 720 by 480. Any other codec or size returns null.
     */
    private CleanAperture findCropRect(Codec2 codec, final int codedWidth, final int codedHeight) {
        Set<Resolution> crop32 = Sets.newHashSet(
                Resolution.of(720, 608),
                Resolution.of(720, 512)
        );
        if (VideoCodec.IMX.equals(codec)
                && crop32.contains(Resolution.of(codedWidth, codedHeight))) {
            // strip the 32 extra lines at the top
            double horizontalCrop = 0.0;
            double verticalCrop = 32.0;
            // The width and height passed are the cropped size. The remaining arguments are the
            // vertical crop of 32 and the horizontal crop of 0.
            return CleanAperture.of(
                    codedWidth - horizontalCrop, codedHeight - verticalCrop,
                    verticalCrop, horizontalCrop
            );
        }

        return null;
    }

    /**
     * Returns the XML-unescaped tag value, or null when the tag is missing or empty. Callers can
     * therefore test for null alone.
     */
    private String getTagValue(Map<String, String> tags, String key) {
        String value = tags.get(key);
        if (null != value) {
            value = XmlText.unescape(value);
        }
        return Strings.isNullOrEmpty(value) ? null : value;
    }

    /**
     * Maps a decoder to the library's codec specification by decoder name. Unknown names log a
     * warning and return null instead of throwing.
     */
    private Codec2 toCodecType(AVCodec avCodec) {
        FfmpegCodec ffmpegCodec = FfmpegCodec.findByName(avCodec.name());

        if (null == ffmpegCodec) {
            log.warn("unknown avcodec " + avCodec.name());
            return null;
        }

        return ffmpegCodec.getSpecification();
    }

    /**
     * Builds an audio stream, or returns null when the sample rate or channel count is zero.
     * extractMetadata then leaves that stream out of the container.
     */
    private AudioStream createAudioMetaData(AVCodecParameters codecParameters, StreamTiming timing,
                                            ByteSource input) {
        Preconditions.checkArgument(codecParameters.codec_type() == AVMediaType.AVMEDIA_TYPE_AUDIO,
                                    "invalid stream type, not audio");

        FourCC codecTag = codecParameters.codec_tag();

        Codec2 codec = null;

        // There is no name override here as there is for video. A null decoder leaves the codec
        // null.
        AVCodec avCodec = AVCodec.find_decoder(codecParameters.codec_id());

        if (avCodec != null) {
            log.debug("Using audio avcodec {} for {}", avCodec.name(), input);

            codec = toCodecType(avCodec);

            if (codec == null) {
                log.warn("unknown audio codec {} for {}", avCodec.name(), input);
            }
        }
        // A decoder mapped to any non-StreamCodec specification fails with IllegalStateException.
        Preconditions.checkState(null == codec || codec instanceof StreamCodec,
                                 "found non-audio codec " + codec);

        int samplesPerSecond = codecParameters.sample_rate();

        SampleFormat sampleFormat = AVSampleFormat.fromValue(codecParameters.format()).toSampleFormat();

        // The codec parameters' frame_size. It is stored as the number of frames per packet.
        int samplesPerFrame = codecParameters.frame_size();

        int channels = codecParameters.ch_layout().nb_channels();

        // Both values are needed for a usable audio description. Returning null here skips the
        // channel layout and extradata handling entirely.
        if (0 == samplesPerSecond || 0 == channels)
            return null;


        // A channel mask that maps to no known layout, including an empty mask, falls back to
        // guessing from the channel count.
        ChannelLayout channelLayout = ChannelLayout.fromMask(codecParameters.ch_layout().mask());
        if (null == channelLayout) {
            log.debug("no channel layout specified. Falling back on num channels");
            try {
                // IOException can only come from reading the content type of an IoSource. It is
                // wrapped as an unchecked ResourceException.
                channelLayout = getChannelLayout(channels, input);
            } catch (IOException e) {
                throw new ResourceException("Error guessing channel layout", e);
            }
            // getChannelLayout may return null for a count it cannot map. That fails here with the
            // stream index and the channel count in the message.
            Preconditions.checkState(null != channelLayout,
                                     "Could not determine channel layout for stream #%s, num channels = %s",
                                     timing.index, channels);
        }

        final AudioStreamBuilder builder = new AudioStreamBuilder();

        // The mp4a tag is tested before the codec, so an mp4a-tagged stream always takes this
        // branch whatever codec it resolved to.
        if (FourCC.of("mp4a").equals(codecTag)) {
            int size = codecParameters.extradata_size();
            BytePointer data = codecParameters.extradata();
            if (null != data) {

                // The extradata is copied once. The lambda below wraps the backing array again on
                // each call, sharing the bytes but not the position.
                ByteBuffer buffer = ByteBuffer.wrap(data.getBytes2(new byte[size]));

                // hand out a fresh buffer on every call
                AudioExtradata extradata = () -> ByteBuffer.wrap(buffer.array());

                builder.addExtensionType(AudioExtradata.class, extradata);
            }
        } else if (null != codec && codec.equals(Codec2.ALAC)) {
            int size = codecParameters.extradata_size();
            BytePointer data = codecParameters.extradata();
            if (null != data) {

                ByteBuffer buffer = ByteBuffer.wrap(data.getBytes2(new byte[size]));

                // hand out a fresh buffer on every call
                AudioConfigData extradata = () -> ByteBuffer.wrap(buffer.array());

                builder.addExtensionType(AudioConfigData.class, extradata);
            }

        } else if (null != codec && (codec.equals(Codec2.WMA1)
                || codec.equals(Codec2.WMA2)
                || codec.equals(Codec2.WMA_PRO))) {
            // WMA 1, WMA 2 and WMA Pro get their extradata plus block align and bit rate packed
            // together as WaveFormatData.
            WaveFormatData extradata = createExtradataMetaData(codecParameters);
            builder.addExtensionType(WaveFormatData.class, extradata);
        }
        else if (codecParameters.extradata() != null) {
            log.debug("found unknown audio extradata");
            // Any other codec with extradata gets it stored as a generic DataProvider. A null
            // codec also ends up here.
            int size = codecParameters.extradata_size();
            byte[] data = codecParameters.extradata().getBytes2(new byte[size]);
            DataProvider extradata = () -> ByteBuffer.wrap(data);
            builder.addExtensionType(DataProvider.class, extradata);
        }

        builder.setCodec(codec);
        builder.setIndex(timing.index);
        builder.setFourCC(codecTag);
        builder.setTimeBase(timing.base);
        builder.setBitRate(timing.bitRate);
        builder.setDuration(timing.duration != null ? timing.duration : TimeValue.INDEFINITE);
        builder.setStartTime(timing.start);
        builder.setSampleRate(samplesPerSecond);
        builder.setSampleFormat(sampleFormat);
        builder.setChannelLayout(channelLayout);
        builder.setNumFramesPerPacket(samplesPerFrame);
        // bits_per_coded_sample is passed as given. It is not derived from the sample format.
        builder.setBitsPerSample(codecParameters.bits_per_coded_sample());

        builder.setUri(createTrackUri(input, timing));

        return builder.buildAudioStream();
    }

    /**
     * Picks an alternate layout table for counts above 7, or for 4 or 6 channels when the source's
     * content type is ALTERNATE_LAYOUT_TYPE. Example: 8 channels always use the alternate table; 6
     * channels use it only with that content type.
     */
    private static ChannelLayout getChannelLayout(int channels, ByteSource input) throws IOException {
        ContentType2 contentType = null;
        // Only IoSource inputs carry a content type. For any other input contentType stays null,
        // so only the channel count can select the alternate table.
        if (input instanceof IoSource) {
            contentType = ((IoSource) input).getContentType();
        }
        // && binds tighter than ||, so a count above 7 selects the alternate table regardless of
        // the content type.
        if (ContentType2.ALTERNATE_LAYOUT_TYPE.equals(contentType)
                && ArrayUtils.contains(new int[]{4, 6}, channels)
                || channels > 7) {
            return AlternateChannelLayouts.forChannels(channels);
        }

        return ChannelLayouts.forChannels(channels);
    }

    /**
     * Packs the WMA extradata, block align and bit rate into one object. It reads extradata
     * without a null check.
     */
    private static WaveFormatData createExtradataMetaData(AVCodecParameters codecParameters) {

        int size = codecParameters.extradata_size();
        ByteBuffer buffer = ByteBuffer.wrap(codecParameters.extradata().getBytes2(new byte[size]));

        int blockAlign = codecParameters.block_align();
        long bitRate = codecParameters.bit_rate();

        return new WaveFormatData(buffer, blockAlign, bitRate);
    }

    /**
     * Computes the stream timing first, because createAudioMetaData takes the timing as a
     * parameter rather than the stream.
     */
    private AudioStream createAudioStream(AVFormatContext inputFormatContext, AVStream stream, ByteSource input) {
        AVCodecParameters codecParameters = stream.codecpar().get();
        StreamTiming streamSettings = createStreamSettings(inputFormatContext, stream);
        return createAudioMetaData(codecParameters, streamSettings, input);
    }

    /**
     * Accepts DATA and UNKNOWN streams. The decoder lookup is skipped for AV_CODEC_ID_NONE, and a
     * resolved codec must be a SubtitleCodec.
     */
    private TextStream createDataStreamMetaData(AVFormatContext inputFormatContext, AVStream stream,
                                                ByteSource input) {
        // Accepts both DATA and UNKNOWN, matching the two switch cases in extractMetadata that
        // lead here.
        AVCodecParameters codecParameters = stream.codecpar().get();
        Preconditions.checkArgument(codecParameters.codec_type().equals(AVMediaType.AVMEDIA_TYPE_DATA)
                                            || codecParameters.codec_type().equals(AVMediaType.AVMEDIA_TYPE_UNKNOWN),
                                    "invalid stream type, not data");

        FourCC codecTag = codecParameters.codec_tag();

        Codec2 codec = null;
        // With AV_CODEC_ID_NONE the codec stays null and the type check below is not applied.
        if (codecParameters.codec_id() != AVCodecID.AV_CODEC_ID_NONE) {

            AVCodec avCodec = AVCodec.find_decoder(codecParameters.codec_id());

            if (avCodec != null) {
                codec = toCodecType(avCodec);
            }
            Preconditions.checkState(codec == null || codec instanceof SubtitleCodec,
                                     "found non-data codec " + codec);
        }

        StreamTiming timing = createStreamSettings(inputFormatContext, stream);

        DataStreamBuilder builder = new DataStreamBuilder();
        builder.setCodec(codec);
        builder.setIndex(timing.index);
        builder.setFourCC(codecTag);

        // A tmcd (timecode) track gets a time base of one frame, taken from its average frame
        // rate. Example: 25/1 becomes 1/25. Every other data stream uses the stream time base.
        if (FourCC.of("tmcd").equals(codecTag)) {
            builder.setTimeBase(
                    TimeBase.of(
                            stream.avg_frame_rate().toRational().invert()
                    )
            );
        } else {
            builder.setTimeBase(timing.base);
        }
        builder.setBitRate(timing.bitRate);
        builder.setDuration(timing.duration != null ? timing.duration : TimeValue.INDEFINITE);
        builder.setStartTime(timing.start);
        builder.setUri(createTrackUri(input, timing));

        return builder.buildDataStream();
    }

    private MetaStream createSubtitleStreamMetaData(AVFormatContext inputFormatContext, AVStream stream,
                                                    ByteSource input) {
        // Only subtitle streams are accepted. Anything else throws IllegalArgumentException.
        AVCodecParameters codecParameters = stream.codecpar().get();
        Preconditions.checkArgument(codecParameters.codec_type() == AVMediaType.AVMEDIA_TYPE_SUBTITLE,
                                    "invalid stream type, not subtitle");

        FourCC codecTag = codecParameters.codec_tag();

        Codec2 codec = null;

        AVCodecID codecId = codecParameters.codec_id();
        log.debug("Subtitle stream codec id {}", codecId);

        // As with data streams, AV_CODEC_ID_NONE leaves the codec null without a decoder lookup.
        if (codecId != AVCodecID.AV_CODEC_ID_NONE) {

            AVCodec avCodec = AVCodec.find_decoder(codecParameters.codec_id());

            if (avCodec != null) {
                codec = toCodecType(avCodec);
            }
            // The resolved codec must be a DataCodec, otherwise this throws IllegalStateException.
            Preconditions.checkState(codec == null || codec instanceof DataCodec,
                                     "found non-subtitle codec " + codec);
        }


        StreamTiming timing = createStreamSettings(inputFormatContext, stream);

        final SubtitleStreamBuilder builder = new SubtitleStreamBuilder();

        builder.setCodec(codec);
        builder.setIndex(timing.index);

        builder.setFourCC(codecTag);
        builder.setTimeBase(timing.base);
        builder.setBitRate(timing.bitRate);
        builder.setDuration(timing.duration != null ? timing.duration : TimeValue.INDEFINITE);
        builder.setStartTime(timing.start);
        builder.setUri(createTrackUri(input, timing));

        return builder.buildSubtitleStream();
    }


    /**
     * Builds an identifier for one track: the source URI plus a #track= fragment, or a data URI
     * built from the input's class name and hash code when the input is not an IoSource. Example:
     * stream index 2 gives a URI ending in #track=2.
     */
    private URI createTrackUri(ByteSource input, final StreamTiming timing) {
        if (input instanceof IoSource) {
            URI source = ((IoSource) input).getUri();
            try {
                // The source URI is turned into a string and re-parsed with the fragment appended.
                return new URI(source + "#track=" + timing.index);
            } catch (URISyntaxException e) {
                throw new IllegalStateException(e); // should never happen
            }
        } else {
            try {
                // The hash code is printed in hex, so two inputs of the same class are told apart
                // only by their hash codes.
                return new URI(
                        "data:text/plain;charset=utf-8,"
                                + input.getClass().getName()
                                + "@"
                                + Integer.toHexString(input.hashCode()) + "#track=" + timing.index
                );
            } catch (URISyntaxException e) {
                throw new IllegalStateException(e); // should never happen
            }
        }
    }

    /**
     * Requires an opened input context. The demuxer name must be known to FfmpegFormats, and a
     * container format must be resolvable, or IllegalStateException is thrown before any stream is
     * read.
     */
    MediaContainer extractMetadata(AVFormatContext inputFormatContext, ByteSource input) {
        // At most 1024 bytes of the context URL are read. The path is only used for the file
        // extension fallback.
        String filePath = inputFormatContext.url().asBytePointer().readUtf8(1024);

        log.debug("extracting metadata for {}", input);
        Stopwatch sw = Stopwatch.createStarted();
        // build the container metadata


        AVInputFormat inputFormat = inputFormatContext.iformat().get();

        // A demuxer name missing from FfmpegFormats stops extraction here.
        Demuxer demuxer = FfmpegFormats.findByName(inputFormat.name());
        Preconditions.checkState(null != demuxer,
                                 "demuxer " + inputFormat.name() + " not known for " + input);

        // One demuxer can serve several container formats. The branches below narrow the set to a
        // single format.
        Set<ContainerFormat> formats = demuxer.getFormats();


        // Container-level tags. They are read once and later used for the timecode, the creation
        // time, package and pattern ids and the encoder names.
        java.util.Map<String, String> metadata = AVDictionary.avDictToMap(inputFormatContext.metadata());

        // A container timecode takes priority. time_reference is only used when no timecode could
        // be applied.
        String timecode = metadata.get("timecode");
        String timeReference = metadata.get("time_reference");
        if (timecode != null) {
            log.debug("timecode from container {}", timecode);
        }

        ContainerFormat containerFormat = null;

        // Selection order: a single candidate format, MOV/MP4 brand tags, the MPEG demuxer mapped
        // to program stream, then the file extension.
        if (formats.size() == 1) {

            containerFormat = formats.iterator().next();

        } else if (FfmpegFormats.MOV_MP4 == demuxer) {

            final String majorBrand = metadata.get("major_brand");
            final String compatibleBrands = metadata.get("compatible_brands");

            // The major and compatible brand tags choose between the formats that share the
            // MOV/MP4 demuxer.
            containerFormat = ContainerFormat.fromBrands(majorBrand, compatibleBrands);

        } else if (FfmpegFormats.MPEG == demuxer) {

            containerFormat = ContainerFormat.MPEG_PS;
        } else {
            // fall back on file extension
            String extension = FileUtils.getExtension(filePath);
            if (null != extension) {
                extension = extension.toLowerCase(Locale.ENGLISH);
                // The first candidate in the set's iteration order whose extension list contains
                // the lower-cased extension wins. If none matches, containerFormat stays null and
                // the check below throws.
                for (ContainerFormat candidate : formats) {
                    if (candidate.getExtensions().contains(extension)) {
                        containerFormat = candidate;
                        break;
                    }
                }

            } else {
                // Without an extension, an arbitrary candidate from the set is taken and a warning
                // is logged.
                containerFormat = formats.iterator().next();
                log.warn("Could not detect format for {} reliably. Assuming {}", input, containerFormat);
            }
        }

        if (null == containerFormat) {
            throw new IllegalStateException("could not determine container format for "
                                                    + input + ", demuxer " + demuxer
                                                    + ", options: " + demuxer.getFormats());
        }

        Stopwatch sw2 = Stopwatch.createStarted();
        // Stream info discovery fills in the per-stream codec parameters. It runs after format
        // detection and must come before the stream loop reads codec types, sizes and rates.
        inputFormatContext.find_stream_info(null);
        log.debug("avformat_find_stream_info took {}", sw2);

        TimeValue startTime = null;
        // Container start and duration are in microseconds. A missing start becomes ZERO, while a
        // missing duration stays null and is later set to INDEFINITE.
        long startTicks = inputFormatContext.start_time();
        if (startTicks != AVUtilLib.noPtsValue) {
            startTime = TimeValue.of(startTicks, TimeBase.MICROSECONDS);
        } else {
            // no start time reported, start at 0
            startTime = TimeValue.ZERO;
        }

        TimeValue container_duration = null;
        long duration_ms = inputFormatContext.duration();
        if (duration_ms != AVUtilLib.noPtsValue)
            container_duration = TimeValue.of(duration_ms, TimeBase.MICROSECONDS);

        // -1 stands for an unknown container bit rate, the same convention the streams use.
        long containerBitRate = -1;
        long avContainerBitRate = inputFormatContext.bit_rate();
        if (avContainerBitRate != AVUtilLib.noPtsValue) {
            containerBitRate = avContainerBitRate;
        }
        // 0 when the tag is missing or cannot be parsed.
        long creationTime = parseCreationTime(metadata, input);


        // Only streams that produce metadata are added, so list positions can differ from stream
        // indexes when an audio stream is skipped.
        List<Stream2> streams = new ArrayList<>(inputFormatContext.nb_streams());

        VideoStream videoStream = null;
        AudioStream audioStream = null;
        TextStream tmcdStream = null;

        PPointer<AVStream> input_streams = inputFormatContext.streams();
        for (int i = 0; i < inputFormatContext.nb_streams(); i++) {
            AVStream stream = input_streams.getPointerAt(i).get();

            AVCodecParameters codecParameters = stream.codecpar().get();

            Stream2 meta = null;

            // Each media type goes to its own builder method. A type outside these four aborts
            // extraction with IllegalStateException.
            switch (codecParameters.codec_type()) {
                case AVMEDIA_TYPE_VIDEO:

                    VideoStreamBuilder builder = new VideoStreamBuilder();
                    // This camera tag is read from the container metadata and set on the builder
                    // before the stream method fills in the rest.
                    String colorGamma = metadata.get("com.arri.camera.ColorGammaSxS");
                    if (!Strings.isNullOrEmpty(colorGamma))
                        builder.setColorGamma(colorGamma);

                    meta = createVideoStreamMetaData(
                            inputFormatContext, stream, input, builder, containerFormat
                    );
                    break;
                case AVMEDIA_TYPE_SUBTITLE:
                    meta = createSubtitleStreamMetaData(inputFormatContext, stream, input);
                    break;
                case AVMEDIA_TYPE_DATA:
                case AVMEDIA_TYPE_UNKNOWN:
                    meta = createDataStreamMetaData(inputFormatContext, stream, input);
                    break;
                case AVMEDIA_TYPE_AUDIO:
                    meta = createAudioStream(inputFormatContext, stream, input);
                    break;
                default:
                    throw new IllegalStateException("Stream type "
                                                            + codecParameters.codec_type()
                                                            + " not implemented");
            }

            // A null result, currently only from the audio path, is skipped without error.
            if (null != meta) {
                streams.add(meta);
                // Only the first video, first audio and first tmcd stream, in stream order, are
                // kept for deriving the timecode.
                if (null == videoStream && meta instanceof VideoStream)
                    videoStream = (VideoStream) meta;
                if (null == audioStream && meta instanceof AudioStream)
                    audioStream = (AudioStream) meta;
                if (null == tmcdStream && meta instanceof TextStream
                        && FourCC.of("tmcd").equals(meta.getFourCC()))
                    tmcdStream = (TextStream) meta;

                // If the container has no timecode, the first stream that carries one (in index
                // order, among streams that produced metadata) supplies it. Later tags are
                // ignored.
                if (null == timecode) {
                    final java.util.Map<String, String> md =
                            AVDictionary.avDictToMap(stream.metadata());
                    timecode = md.get("timecode");
                    if (timecode != null) {
                        log.debug("timecode {}", timecode);
                    }
                }
            }
        }

        final AVContainerBuilder containerBuilder = new AVContainerBuilder();

        boolean hasTimecode = false;
        if (null != timecode) {
            // QuickTime with a tmcd track parses the timecode with the video frame rate when there
            // is a video stream, otherwise with the tmcd track's one-frame time base.
            if (containerFormat.equals(ContainerFormat.QUICKTIME)
                    && null != tmcdStream) {
                Timecode tc = null;
                if (null != videoStream) {
                    tc = Timecode.parse(
                            videoStream.getFrameRate(),
                            timecode
                    );
                } else {
                    tc = Timecode.parse(tmcdStream.getTimeBase(), timecode);
                }

                log.debug("timecode from timecode track {} ({})",
                          tc.format(), tc.getTimebase() + ", " + tc.getFrameRate() + " FPS");

                containerBuilder.setTimecode(tc);

                hasTimecode = true;
            } else {
                if (null != videoStream) {
                    // Other containers need a video stream. The timecode time base is one frame,
                    // e.g. 25/1 gives 1/25. Without a video stream the timecode is dropped.
                    TimeBase timecodeTimebase = TimeBase.of(videoStream.getFrameRate().invert());
                    Timecode tc = Timecode.parse(timecodeTimebase, timecode);

                    log.debug("timecode from video stream {} ({})",
                              tc.format(), tc.getTimebase() + ", " + tc.getFrameRate() + " FPS");

                    containerBuilder.setTimecode(tc);
                    hasTimecode = true;
                } else {
                    log.debug("ignoring timecode {} in {} because there is no video stream to derive the timebase from", timecode, input);
                }
            }
        }
        // time_reference is a count of ticks in the audio stream's time base. It is re-expressed
        // in a 1/30 time base, and it needs an audio stream.
        if (!hasTimecode && timeReference != null) {
            if (null != audioStream) {
                // 30 FPS timecode base
                TimeBase timeBase = TimeBase.of(1, 30);
                // Long.parseLong throws NumberFormatException for a non-numeric time_reference,
                // which aborts extraction.
                Timecode tc = Timecode.ofTicks(
                        audioStream.getTimeBase(),
                        Long.parseLong(timeReference)
                ).withTimebase(timeBase);
                containerBuilder.setTimecode(tc);

                log.debug("timecode from time_reference ");

            } else {
                log.warn("ignoring time_reference {} in {} because there is no audio stream to derive the sampleRate from", timeReference, input);
            }
        }

        // An MP4 container whose first listed stream is a HEIC image is reported as HEIC. This
        // reads streams.get(0), the first stream that produced metadata.
        if (containerFormat.equals(ContainerFormat.MP4) && streams.get(0).getCodecType().equals(Codec2.HEIC_IMAGE)) {
            containerFormat = ContainerFormat.HEIC;
        }


        containerBuilder.setFormat(containerFormat);
        containerBuilder.setBitRate(containerBitRate);
        // As with streams, an unknown container duration is stored as INDEFINITE rather than null.
        containerBuilder.setDuration(container_duration != null ? container_duration : TimeValue.INDEFINITE);
        containerBuilder.setStartTime(startTime);
        containerBuilder.setAcquisitionTimestamp(creationTime);
        containerBuilder.setStreams(streams);
        containerBuilder.setMaterialPackageId(metadata.get("material_package_umid"));
        containerBuilder.setOperationalPatternLabel(metadata.get("operational_pattern_ul"));

        String encoder = null;
        String recorderName = null;
        // QuickTime and XDCAM422 take the encoder tag directly as the format name.
        if (Sets.newHashSet(ContainerFormat.QUICKTIME, ContainerFormat.XDCAM422).contains(containerFormat)) {
            encoder = getTagValue(metadata, "encoder");
        } else if (ContainerFormat.MXF.equals(containerFormat)) {
            StringBuilder b = new StringBuilder();

            // For MXF, the company and product names are joined into the format name, and the
            // product version becomes the format long name. Example: company A and product B give
            // "A B"; company A alone gives "A " with a trailing space.
            String companyName = getTagValue(metadata, "company_name");
            String productName = getTagValue(metadata, "product_name");
            String productVersion = getTagValue(metadata, "product_version");

            if (!Strings.isNullOrEmpty(companyName)) {
                b.append(companyName).append(" ");
            }
            if (!Strings.isNullOrEmpty(productName)) {
                b.append(productName);
            }
            if (!Strings.isNullOrEmpty(productVersion)) {
                recorderName = productVersion;
            }
            // An empty builder means neither name was present, so no format name is set.
            if (b.length() > 0) {
                encoder = b.toString();
            }
        }
        if (null != encoder)
            containerBuilder.setFormatName(encoder);
        if (null != recorderName)
            containerBuilder.setFormatLongName(recorderName);

        log.debug("Building metadata took {}", sw);

        return containerBuilder.build();
    }

    /**
     * Returns epoch milliseconds, or 0 when the tag is missing or matches neither date format.
     */
    private long parseCreationTime(java.util.Map<String, String> metadata, ByteSource input) {
        long creationTime = 0;
        final String creationTimeTag = metadata.get("creation_time");
        if (null != creationTimeTag) {
            log.debug("read creation_time tag:{}", creationTimeTag);
            // The first attempt expects a space-separated date and time. The literal " UTC" is
            // appended so the zone pattern can parse it as UTC.
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z");
            try {
                creationTime = f.parse(creationTimeTag + " UTC").getTime();
            } catch (ParseException e) {
                // retry with the ISO format, assuming UTC
                final DateFormat format = DateFormats.createIsoFormat();
                // The fallback reads the tag with the shared ISO format, interpreting it in UTC. A
                // second failure is only logged, leaving 0.
                format.setTimeZone(TimeZone.getTimeZone("UTC"));
                try {
                    creationTime = format.parse(creationTimeTag).getTime();
                } catch (ParseException e1) {
                    log.warn("ignoring unparseable creation_time: {} for {}", creationTimeTag,
                             input);
                }
            }
        }
        return creationTime;
    }

    /**
     * Only for the image2 and image2pipe demuxers. The container format comes from the IoSource
     * content type, and the first video stream becomes the picture stream.
     */
    StreamPair extractImageMetadata(AVFormatContext inputFormatContext, IoSource input) {

        AVInputFormat inputFormat = inputFormatContext.iformat().get();

        Demuxer demuxer = FfmpegFormats.findByName(inputFormat.name());
        Preconditions.checkState(null != demuxer, "demuxer " + inputFormat.name() + " not known");
        // Any other demuxer fails with IllegalStateException before stream info discovery runs.
        Preconditions.checkState(FfmpegFormats.IMAGE2.equals(demuxer)
                                         || FfmpegFormats.IMAGE2PIPE.equals(demuxer),
                                 "not an image file. Demuxer: " + demuxer);

        String filePath = inputFormatContext.url().asBytePointer().readUtf8(1024);

        ContentType2 contentType = null;
        try {
            // The content type is required here. An IOException while reading it becomes
            // IllegalStateException.
            contentType = input.getContentType();
        } catch (IOException e) {
            throw new IllegalStateException("Could not get content type for " + input, e);
        }
        // The content type name is used as a MIME type. An unmapped type fails with
        // IllegalArgumentException.
        ContainerFormat containerFormat = ContainerFormat.fromMimeType(contentType.getName());

        Preconditions.checkArgument(null != containerFormat,
                                    "no format found for file " + filePath);

        // Must run before the stream loop, which reads codec types and sizes from the stream
        // parameters.
        inputFormatContext.find_stream_info(null);

        // build the container metadata
        PictureContainerBuilder pictureBuilder = new PictureContainerBuilder();
        VideoStream videoStream = null;

        PPointer<AVStream> input_streams = inputFormatContext.streams();
        for (int i = 0; i < inputFormatContext.nb_streams(); i++) {
            AVStream stream = input_streams.getPointerAt(i).get();
            AVCodecParameters codecParameters = stream.codecpar().get();

            // Only the first video stream is used, because of the break at the end of this block.
            // With no video stream the picture stream stays null.
            if (codecParameters.codec_type() == AVMediaType.AVMEDIA_TYPE_VIDEO) {

                // Unlike the container path, an unknown decoder or decoder name throws here
                // instead of leaving the codec null.
                AVCodec avCodec = AVCodec.find_decoder(codecParameters.codec_id());
                if (avCodec == null) {
                    throw new IllegalArgumentException(
                            "no decoder found for codec ID " + codecParameters.codec_id()
                    );
                }

                FfmpegCodec ffmpegCodec = FfmpegCodec.findByName(avCodec.name());
                if (ffmpegCodec == null) {
                    throw new IllegalArgumentException("unknown avcodec " + avCodec.name());
                }
                Codec2 codec = ffmpegCodec.getSpecification();
                Preconditions.checkState(codec instanceof VideoCodec,
                                         "found non-video codec " + codec);

                AspectRatio aspectRatio;
                if (0 != codecParameters.sample_aspect_ratio().num()) {
                    aspectRatio = AspectRatio.of(
                            codecParameters.sample_aspect_ratio().num(),
                            codecParameters.sample_aspect_ratio().den());
                } else {
                    aspectRatio = AspectRatio.of(1, 1);
                }

                AVPixelFormat pixelFormatRaw = AVPixelFormat.fromValue(codecParameters.format());
                ColorRange2 colorRange = codecParameters.color_range().toColorRange();
                // The same deprecated full-range rule as for video streams, but a mismatch throws
                // with the range and format in the message.
                if (pixelFormatRaw.isDeprecatedFullRange()) {
                    if (colorRange != ColorRange2.JPEG) {
                        throw new IllegalArgumentException(
                                "Output stream metadata and pixel format mismatch, "
                                        + "stream color range: " + colorRange
                                        + " pixel format: " + pixelFormatRaw
                        );
                    }
                    pixelFormatRaw = pixelFormatRaw.toMPEGRange();
                }


                VideoStreamBuilder builder = new VideoStreamBuilder();
                builder.setWidth(codecParameters.width());
                builder.setHeight(codecParameters.height());
                builder.setCodec(codec);
                builder.setPixelAspectRatio(aspectRatio);
                builder.setPixelFormat(pixelFormatRaw.toPixelFormat());
                builder.setColorRange(colorRange);

                // dummy settings, we're only interested in metadata here
                FrameRate defaultFrameRate = FrameRate.DEFAULT;
                builder.setFrameRate(defaultFrameRate);
                // Images have no real timing, so the default frame rate and its inverse serve as
                // frame rate and time base.
                builder.setTimeBase(TimeBase.of(defaultFrameRate.invert()));
                builder.setPixelAspectRatio(AspectRatio.of(1, 1));
                // The timing is built only to supply the track index for the URI.
                builder.setUri(createTrackUri(input, createStreamSettings(inputFormatContext, stream)));

                videoStream = builder.buildVideoStream();
                break;
            }
        }
        pictureBuilder.setFormat(containerFormat);
        pictureBuilder.setPictureStream(videoStream);

        return pictureBuilder.build();
    }

    /**
     * The duration is the stream duration in its own time base, else the container duration
     * converted to it, else null, which callers turn into INDEFINITE. The start defaults
     * to ZERO. bitRate holds the bit rate if it is positive, else -1.
     */
    private static StreamTiming createStreamSettings(AVFormatContext inputFormatContext,
                                                     AVStream stream) {
        StreamTiming timing = new StreamTiming();
        timing.index = stream.index();
        // All tick values below are in this stream time base, apart from the container duration,
        // which is converted into it.
        timing.base = TimeBase.of(stream.time_base().toRational());

        long durationTimestamp = stream.duration();
        if (durationTimestamp != AVUtilLib.noPtsValue) {
            timing.duration = TimeValue.of(durationTimestamp, timing.base);
        } else {
            // Example: a container duration of 2,000,000 microseconds with a stream base of
            // 1/90000 becomes 180,000 ticks.
            durationTimestamp = inputFormatContext.duration();
            timing.duration = durationTimestamp != AVUtilLib.noPtsValue
                    ? TimeValue.of(durationTimestamp, TimeBase.MICROSECONDS).convertTo(timing.base)
                    : null;
        }

        long startTimestamp = stream.start_time();
        // A missing start becomes ZERO, not null. The video path may still replace it with the
        // first decoded frame's timestamp.
        timing.start = startTimestamp != AVUtilLib.noPtsValue
                ? TimeValue.of(startTimestamp, timing.base)
                : TimeValue.ZERO;

        AVCodecParameters codecpar = stream.codecpar().get();
        // Zero or negative bit rates both become -1, so -1 is the only value meaning unknown.
        timing.bitRate = codecpar.bit_rate() > 0 ? codecpar.bit_rate() : -1;
        return timing;
    }
}
