/*
 * Decodes compressed video samples into raw frames with FFmpeg's libavcodec through JNI wrappers.
 * configure resolves a decoder for the track's codec, fills and opens a codec context, and derives
 * a raw output track. Each apply call then feeds one packet built from the input's first buffer
 * and its sample timing. Any decoded picture has its planes and line sizes wrapped in a media
 * buffer that frees the frame on release. A null input latches end of stream, so later calls send
 * empty packets that drain frames still held by the decoder, until flush clears the latch and the
 * decoder state. apply, flush and close are synchronized over the shared context and packet.
 */
package de.lanteno.ffmpeg.encoder;

import com.google.common.base.Preconditions;
import com.google.common.primitives.Ints;

import de.lanteno.ffmpeg.FfmpegCodec;
import de.lanteno.ffmpeg.buffer.BufferView;
import de.lanteno.ffmpeg.jni.Buffers;
import de.lanteno.ffmpeg.jni.avcodec.AVCodec;
import de.lanteno.ffmpeg.jni.avcodec.AVCodecContext;
import de.lanteno.ffmpeg.jni.avcodec.AVCodecContext.GetBuffer2Callback;
import de.lanteno.ffmpeg.jni.avcodec.AVCodecLib;
import de.lanteno.ffmpeg.jni.avcodec.AVPacket;
import de.lanteno.ffmpeg.jni.avformat.AVFormatLib;
import de.lanteno.ffmpeg.jni.avutil.AVFrame;
import de.lanteno.ffmpeg.jni.avutil.AVPixelFormat;
import de.lanteno.ffmpeg.jni.avutil.AVUtilLib;
import de.lanteno.jni.Block;
import de.lanteno.jni.Pointer;
import de.lanteno.media.codec.Codec;
import de.lanteno.media.codec.ColorRange3;
import de.lanteno.media.av.FourCC;
import de.lanteno.media.codec.MediaBuffer;
import de.lanteno.media.codec.MediaBufferBuilder;
import de.lanteno.media.codec.PixelFormat;
import de.lanteno.media.codec.VideoCodec;
import de.lanteno.media.av.audiomapping.BaseFilter;
import de.lanteno.media.av.audiomapping.FilterAction;
import de.lanteno.media.av.audiomapping.FilterResult;
import de.lanteno.media.av.audiomapping.ProtocolType;
import de.lanteno.media.av.info.FrameParams;
import de.lanteno.media.av.info.MediaTrack;
import de.lanteno.media.av.info.Sample;
import de.lanteno.media.av.info.VideoTrack;
import de.lanteno.media.av.g.builder.FrameContextBuilder;
import de.lanteno.media.av.g.builder.VideoFrameBuilder;
import de.lanteno.media.av.info.extradata.AvcCData;
import de.lanteno.media.av.info.extradata.H264AnnexB;
import de.lanteno.media.av.common.Timestamp2;
import de.lanteno.attribute.AttributeFactory;
import de.lanteno.attribute.Attribute2;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VideoDecoder extends BaseFilter {

    private Logger              logger                  = LoggerFactory.getLogger(getClass().getName());

    /**
     * Input track as given to configure; its size, time base and codec feed the context and every
     * frame's params.
     */
    private VideoTrack          videoStream;
    /**
     * Owned native context. Its extradata is copied in setupCodecContext and freed with it in
     * close.
     */
    private AVCodecContext      codecContext;
    /**
     * Only logged.
     */
    private Timestamp2          startTime;
    /**
     * One packet is reused for every call; init resets its fields first.
     */
    private AVPacket            packet;
    /**
     * Stays true from the first null input until flush, so any later input is ignored and empty
     * packets are sent instead.
     */
    private boolean             endOfStream;

    /**
     * Optional hook, called with each decoded frame before the media buffer is finished.
     */
    private Attribute2<FrameCallback> frameCallback;
    /**
     * Optional custom frame allocator. It is read only in setupCodecContext, so it must be set
     * before configure.
     */
    private Attribute2<GetBuffer2Callback> bufferCallback  = AttributeFactory.create(
            "getBuffer2Callback", null, false, GetBuffer2Callback.class, this);


    /**
     * Becomes non-null once configured, which the once-only check in configure relies on.
     */
    private VideoTrack         outputStream;
    /**
     * Keeps the native callback block alive for the context's lifetime; it is released in close.
     */
    private Block<GetBuffer2Callback>  getBuffer2Block;


    {
        frameCallback = AttributeFactory.create(
                "avFrameCallback", null, false, FrameCallback.class, this);
    }

    static {
        // register all supported codecs and formats
        AVFormatLib.av_register_all();
    }


    public Attribute2<GetBuffer2Callback> getBufferCallback() {
        return bufferCallback;
    }

    public Attribute2<FrameCallback> getFrameCallback() {
        return frameCallback;
    }

    @Override
    public FilterResult configure(MediaTrack stream) {
        Preconditions.checkState(outputStream == null, "Must only be called once");
        Preconditions.checkArgument(stream instanceof VideoTrack, "Cannot process " + stream.getClass().getName());
        videoStream = (VideoTrack)stream;

        FfmpegCodec ffmpegCodec = FfmpegCodec.findDecoder(stream.getCodec());
        if (ffmpegCodec == null) {
            throw new IllegalArgumentException("no avcodec found for codec " + stream.getCodec());
        }
        logger.debug("Using avcodec {}", ffmpegCodec.getName());

        AVCodec codec = AVCodec.find_decoder_by_name(ffmpegCodec.getName());
        if (codec == null) {
            throw new IllegalArgumentException("no decoder found for " + ffmpegCodec);
        }

        // Decoders with delay or frame threading return pictures later than their packets. The
        // result therefore announces a DELAY protocol, and early apply calls may return null.
        boolean       skipsFrames = (codec.capabilities() & AVCodecLib.capDelay) == AVCodecLib.capDelay ||
                (codec.capabilities() & AVCodecLib.capFrameThreads) == AVCodecLib.capFrameThreads;

        // The context fields and extradata must be set before open.
        setupCodecContext(codec);

        codecContext.open(codec, null);

        packet = AVPacket.alloc().gc();
        packet.init();

        startTime = stream.getStartTime();

        FrameContextBuilder outBuilder = new FrameContextBuilder();
        outBuilder.from(stream);

        // The output holds decoded pictures, so the container fields that describe compressed
        // samples are cleared.
        outBuilder.codec(VideoCodec.RAW);

        outBuilder.fourCc((FourCC) null);
        outBuilder.dataSize(-1L);
        outBuilder.sampleOffsets(new long[] {});

        // Drops all attachments, so extradata such as AvcCData does not follow the raw output.
        for (Class iface : outBuilder.getAttachmentTypes()) {
            outBuilder.removeAttachment(iface);
        }
        videoStream = (VideoTrack)stream;
        outputStream = outBuilder.build();

        return FilterResult.of(outputStream, FilterAction.APPLY,
                skipsFrames ? ProtocolType.DELAY : ProtocolType.STANDARD);
    }

    @Override
    public synchronized MediaBuffer apply(MediaBuffer input)
    {
        // A null input marks end of stream. An input with no buffers is sent as an empty packet
        // without latching.
        if (!endOfStream && input == null) {
            endOfStream = true;
        }
        packet.init();
        // Only the first buffer is fed. Invalid timestamps and durations are left as init set
        // them.
        if (!endOfStream && input != null && input.getBuffers().length != 0) {
            packet.data(Pointer.fromByteBuffer(input.getBuffer(0)));
            packet.size(input.getBuffer(0).limit());
            Sample sample = input.get(Sample.class);
            Timestamp2 pts = sample.getPts();
            if (pts.isValid()) {
                packet.pts(pts.ticks);
            }
            Timestamp2 dtsPacket = sample.getDts();
            if (dtsPacket.isValid()) {
                packet.dts(dtsPacket.ticks);
            }
            if (sample.getDuration().isValid()) {
                // The duration is narrowed to int to fit the packet field.
                packet.duration((int)sample.getDuration().ticks);
            }
            if (sample.isKeyFrame()) {
                packet.flags(packet.flags() | AVPacket.AV_PKT_FLAG_KEY);
            }
        } else {
            // An empty packet, with null data and size 0, asks the decoder to drain a buffered
            // frame.
            packet.data(null);
            packet.size(0);
        }

        AVFrame frame = AVFrame.alloc();
        // Getting no picture is normal for delayed decoders and at the end of draining. The unused
        // frame is freed here because nothing else owns it.
        boolean isPictImage = codecContext.decode_video2(frame, packet);
        if (!isPictImage) {
            frame.free();
            return null;
        }

        // Only used for the debug log below.
        Timestamp2 dts = input == null || input.getBuffers().length == 0? Timestamp2.UNDEFINED:
            input.get(Sample.class).getDts();

        long beTs = frame.best_effort_timestamp();
        // Decoder timestamps are read in the output track's time base; the no-pts marker gives
        // UNDEFINED.
        Timestamp2 ts = beTs != AVUtilLib.noPtsValue?
                Timestamp2.ofTicksIn(beTs, outputStream.getMetadata()): Timestamp2.UNDEFINED;
        if (logger.isDebugEnabled()) logger.debug("dts: " + dts + ", pkt_pts: " + frame.pkt_pts() + ", best_effort_timestamp: " + ts + ", start time: " + startTime);


        // The reference buffers only decide how many planes exist; the data pointers give where
        // each plane starts.
        Pointer[] targetData   = frame.buf();
        Pointer[] sourceData = frame.data();


        AVPixelFormat outAVPixelFormat = AVPixelFormat.fromValue(frame.format());
        // Full-range variants are accepted only when the track already says JPEG range. They are
        // swapped for their MPEG-range equivalent, so the range is carried by the track, not the
        // pixel format.
        if (outAVPixelFormat.isDeprecatedFullRange()) {
            if (outputStream.getColorRange() != ColorRange3.JPEG) {
                throw new IllegalArgumentException("Output stream metadata and pixel format returned by deocder mismatch, stream color range: " +
                        outputStream.getColorRange() + " pixel format: " + outAVPixelFormat);
            }

            outAVPixelFormat = outAVPixelFormat.toMPEGRange();
        }

        PixelFormat pixelFormat = outAVPixelFormat.toPixelFormat();
        if (pixelFormat == null) {
            throw new IllegalArgumentException("Unsupported pixel format: " + outAVPixelFormat);
        }


        List<ByteBuffer> buffers = new ArrayList<>();
        List<Integer>  lineSizes = new LinkedList<>();

        // Handles at most four planes, stopping at the first one without a buffer.
        for (int planeIndex = 0; planeIndex < 4; planeIndex++) {
            if (targetData[planeIndex] == null) {
                break;
            }

            // We use the lineSize the decoder gives us, so the planes keep the decoder's line padding.
            Pointer planeData = sourceData[planeIndex];
            int planeHeight = pixelFormat.getPlaneHeight(planeIndex, frame.height());
            // Example: a line size of 2048 and a plane height of 1080 give a 2,211,840-byte plane.
            int plainSize = frame.linesize()[planeIndex] * planeHeight;
            lineSizes.add(frame.linesize()[planeIndex]);

            buffers.add(planeData.asByteBuffer(plainSize));
        }

        VideoFrameBuilder frameParamsBuilder = new VideoFrameBuilder();

        // Width and height come from the input track, not from the decoded frame.
        frameParamsBuilder.width(videoStream.getWidth());
        frameParamsBuilder.height(videoStream.getHeight());
        frameParamsBuilder.timeBase(videoStream.getTimeBase());
        frameParamsBuilder.pixelFormat(pixelFormat);
        frameParamsBuilder.lineSizes(Ints.toArray(lineSizes));
        frameParamsBuilder.keyFrame(frame.key_frame() != 0);
        long pktDuration = frame.pkt_duration();
        // A zero packet duration means none is known.
        frameParamsBuilder.duration(pktDuration != 0? Timestamp2.ofTicksIn(pktDuration, outputStream.getMetadata()) :
            Timestamp2.UNDEFINED);
        // Intra-only tracks get no frame type.
        frameParamsBuilder.frameType(videoStream.getCodecId().equals(VideoCodec.INTRA_ONLY)? null :
            frame.pict_type().toVideoFrameType());
        frameParamsBuilder.pts(ts);

        FrameParams frameParams = frameParamsBuilder.build();

        MediaBufferBuilder mediaBuilder = new MediaBufferBuilder().buffers(buffers);
        // The callback sees a builder holding only the plane buffers. Track, params, release hook,
        // duration and pts are set after it returns.
        if (frameCallback.getValue() != null) {
            frameCallback.getValue().onAVFrame(frame, mediaBuilder);
        }
        mediaBuilder.with(MediaTrack.class, outputStream);
        mediaBuilder.with(FrameParams.class, frameParams);
        // The plane buffers view the frame's data pointers, so the frame is freed only when the
        // media buffer is released.
        mediaBuilder.onRelease(frame::free);
        mediaBuilder.duration(frameParams.getDuration());
        mediaBuilder.pts(frameParams.getPts());

        logger.debug("decoded {}", frameParams);
        MediaBuffer mediaBuffer = mediaBuilder.build();
        return mediaBuffer;
    }

    @Override
    public synchronized void flush() {
        // Clearing the latch lets decoding resume after a drain; flush_buffers drops frames held
        // inside the decoder.
        endOfStream = false;
        if (codecContext != null) {
            codecContext.flush_buffers();
        }
    }


    @Override
    public synchronized void close() {
        // Null checks let close run after a partial configure and free only what exists.
        if (packet != null) {
            packet.free_packet();
            packet = null;
        }
        if (codecContext != null) {
            codecContext.close();
            // Extradata is freed separately, after close and before the context itself.
            AVUtilLib.av_free(codecContext.extradata());
            codecContext.free();
            codecContext = null;
        }

        if (getBuffer2Block != null) {
            getBuffer2Block.release();
        }
    }


    private void setupCodecContext(AVCodec codec) {
        codecContext = AVCodecContext.alloc(codec);
        codecContext.coded_width(videoStream.getWidth());
        codecContext.coded_height(videoStream.getHeight());
        // Reference-counted frames keep decoded pictures valid until the frame is freed, as the
        // release hook expects.
        codecContext.refcounted_frames(1);

        PixelFormat pixelFormat = videoStream.getPixelFormat();
        // A known pixel format is passed as a hint; otherwise the decoder chooses one.
        if (pixelFormat != null) {
            codecContext.pix_fmt(AVPixelFormat.fromPixelFormat(pixelFormat));
        }

        if (videoStream.getCodecId().equals(Codec.RAW_VIDEO)) {
            // Raw video is described to the decoder by its bits per pixel.
            codecContext.bits_per_coded_sample(videoStream.getPixelFormat().getBitsPerPixel());
        }

        if (videoStream.getCodecId().equals(Codec.H264)) {
            // H.264 requires extradata. The avcC record is preferred, Annex B parameter sets are
            // the fallback, and having neither is an error.
            AvcCData avcData = videoStream.getAttachment(AvcCData.class);
            if (avcData == null) {
                H264AnnexB annexB = videoStream.getAttachment(H264AnnexB.class);
                if (annexB == null) {
                    throw new IllegalArgumentException("h264 extradata missing. Neither AvcCData nor H264AnnexB found.");
                }
                codecContext.extradata(Buffers.copyToPointer(annexB.getBuffer(),
                        annexB.getSize()));
                codecContext.extradata_size(annexB.getSize());
            } else {
                codecContext.extradata(Buffers.copyToPointer(avcData.getBuffer(), avcData.getSize()));
                codecContext.extradata_size(avcData.getSize());
            }
        } else {
            // Other codecs get extradata only if the track carries a BufferView.
            BufferView bufferView = videoStream.getAttachment(BufferView.class);
            if (bufferView != null) {
                codecContext.extradata(Buffers.copyToPointer(bufferView.getBuffer(),
                        bufferView.getSize()));
                codecContext.extradata_size(bufferView.getSize());
            }
        }

        codecContext.workaround_bugs(1); // Work around bugs in encoders which sometimes cannot be detected automatically.
        codecContext.error_concealment(3); // try to recover.
        codecContext.thread_count(0); // auto

        GetBuffer2Callback getBuffer2Callback = bufferCallback.get();
        // The block wraps the callback for native code and is kept in a field so it outlives this
        // method.
        if (getBuffer2Callback != null) {
            getBuffer2Block = Block.heapBlock(getBuffer2Callback);
            codecContext.getBuffer2(getBuffer2Block);
        }
    }
}
