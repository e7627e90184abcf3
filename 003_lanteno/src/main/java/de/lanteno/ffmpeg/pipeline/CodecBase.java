/*
 * Configures an FFmpeg video decoder from a track's metadata and turns each decoded native frame
 * into a MediaBuffer that carries video frame metadata. createContext can pick a D3D11VA or
 * D3D12VA hardware device, then fills codec context fields and extradata from the track returned
 * by getOutputStream(). createOutputFormat, reached through createStreamMetadata, describes the
 * raw-video track the decoder emits. decodeFrame converts each frame, first transferring hardware
 * frames to system memory. The hardware device reference and the chosen config are shared by
 * context creation, output-format selection and dispose, while correctTimestamps keeps timestamp
 * state across frames when enabled.
 */
package de.lanteno.ffmpeg.pipeline;

import de.lanteno.media.av.MetadataMode;
import com.google.common.primitives.Ints;

import de.lanteno.attribute.Attribute2;
import de.lanteno.attribute.Attributes2;
import de.lanteno.ffmpeg.jni.NativeBuffers;
import de.lanteno.ffmpeg.jni.avcodec.AVCodec;
import de.lanteno.ffmpeg.jni.avcodec.AVCodecContext;
import de.lanteno.ffmpeg.jni.avcodec.AVCodecHWConfig;
import de.lanteno.ffmpeg.jni.avcodec.AVCodecID;
import de.lanteno.ffmpeg.jni.avcodec.AVCodecLib;
import de.lanteno.ffmpeg.jni.avutil.AVBufferRef;
import de.lanteno.ffmpeg.jni.avutil.AVFrame;
import de.lanteno.ffmpeg.jni.avutil.AVHWDeviceType;
import de.lanteno.ffmpeg.jni.avutil.AVHWFramesConstraints;
import de.lanteno.ffmpeg.jni.avutil.AVPixelFormat;
import de.lanteno.ffmpeg.jni.avutil.AVUtilLib;
import de.lanteno.ffmpeg.jni.avutil.HWContext;
import de.lanteno.ffmpeg.packet.Count;
import de.lanteno.ffmpeg.packet.DataProvider;
import de.lanteno.jni.IntPointer;
import de.lanteno.jni.PPointer;
import de.lanteno.jni.Pointer;
import de.lanteno.jni.STDLib;
import de.lanteno.media.av.Codec2;
import de.lanteno.media.av.ColorRange;
import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.av.FourCC;
import de.lanteno.media.av.MediaBufferBuilder;
import de.lanteno.media.av.PixelFormat;
import de.lanteno.media.av.VideoCodec;
import de.lanteno.media.av.filter.FrameFilter.Decision;
import de.lanteno.media.av.stream.Track;
import de.lanteno.media.av.stream.VideoFrameMetadata;
import de.lanteno.media.av.stream.VideoTrack;
import de.lanteno.media.av.builder.VideoFrameBuilder;
import de.lanteno.media.av.builder.VideoStreamBuilder;
import de.lanteno.media.av.metadata2.DataBlock;
import de.lanteno.media.av.metadata2.DataFrame;
import de.lanteno.media.av.metadata2.DataPacket;
import de.lanteno.media.av.time.RationalTime;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Supplies AbstractDecoder's context, frame and metadata hooks for video; the Attribute2 fields
 * below are its settings, read when a context is created or a frame is decoded.
 */
public class CodecBase extends AbstractDecoder
{

    /**
     * Runs once per decoded frame, after the plane buffers are set on the builder and before the
     * Track and VideoFrameMetadata entries, pts and duration are set, so it can add to the
     * MediaBuffer under construction.
     */
    public interface FrameCallback {
        void onFrame(AVFrame frame, MediaBufferBuilder builder);
    }

    /**
     * Null by default, in which case decodeFrame skips the hook.
     */
    private Attribute2<FrameCallback> frameCallback;
    /**
     * Custom buffer allocator; createContext installs it only when it is non-null and the codec
     * reports AV_CODEC_CAP_DR1, otherwise the codec context keeps FFmpeg's default allocation.
     */
    private Attribute2<AVCodecContext.GetBuffer2Callback> buffer2Callback = Attributes2.create("getBuffer2Callback", null, false, AVCodecContext.GetBuffer2Callback.class, this);
    /**
     * Defaults to false; even when true, hardware decoding is tried only for H.264 and HEVC codec
     * ids.
     */
    private Attribute2<Boolean> hwAccelEnabled;
    /**
     * Passed unchanged to the codec context's thread_count; the default 0 lets FFmpeg choose the
     * thread count itself.
     */
    private Attribute2<Integer> cpuThreadCount;
    /**
     * Non-null only after av_hwdevice_ctx_create succeeded; its presence switches createContext,
     * createOutputFormat and dispose onto the hardware path. This field keeps its own reference,
     * separate from the one handed to the codec context.
     */
    private Pointer<AVBufferRef> hwDeviceContext;
    /**
     * Config examined last by the probe loop in createContext; getSupportedPixelFormats uses it
     * together with hwDeviceContext.
     */
    private AVCodecHWConfig hwConfig;

    /**
     * Pts of the previous buffer after any replacement, so repairs chain: with a step of 40, a pts
     * of 80 followed by an invalid pts gives 120.
     */
    private RationalTime lastTimestamp;
    /**
     * Step between frames, set once from the first pair of consecutive buffers with valid pts;
     * while it is null no pts is replaced.
     */
    private RationalTime guessedTimestamp;
    /**
     * Defaults to false, in which case correctTimestamps returns each buffer untouched and never
     * updates the two fields above.
     */
    private final Attribute2<Boolean> timestampCorrectionEnabled;

    {
        frameCallback = Attributes2.create("avFrameCallback", null, false, FrameCallback.class, this);
        hwAccelEnabled = Attributes2.create("enableHWAccel", false, false, Boolean.class, this);
        cpuThreadCount = Attributes2.create("cpuThreadCount", 0, false, Integer.class, this);
        timestampCorrectionEnabled = Attributes2.create("enableTimestampCorrection", false, false, Boolean.class, this);
    }

    public CodecBase() {
    }

    public Attribute2<Boolean> getTimestampCorrectionEnabled() {
        return timestampCorrectionEnabled;
    }

    public Attribute2<Boolean> getHwAccelEnabled() {
        return hwAccelEnabled;
    }

    public Attribute2<Integer> getCpuThreadCount() {
        return cpuThreadCount;
    }

    public Attribute2<AVCodecContext.GetBuffer2Callback> getBuffer2Callback() {
        return buffer2Callback;
    }

    public Attribute2<FrameCallback> getFrameCallback() {
        return frameCallback;
    }

    @Override
    AVCodecContext createContext(AVCodec codec) {
        final AVCodecID codecId = codec.id();
        // Any other codec, or a disabled flag, skips the probe and decodes in software with
        // hwDeviceContext left null.
        if(hwAccelEnabled.getValue() && (AVCodecID.AV_CODEC_ID_H264 == codecId || AVCodecID.AV_CODEC_ID_HEVC == codecId)) {
            AVHWDeviceType hwDeviceType = null;
            boolean hwDeviceTypeDetected = false;
            int i = 0;
            Pointer hwConfigPointer;
            // avcodec_get_hw_config returns null past the last config, which ends the loop; it
            // stops early at the first config that allows device-context setup and has a D3D11VA
            // or D3D12VA device type with a D3D11 or D3D12 pixel format.
            while ((hwConfigPointer = AVCodecLib.avcodec_get_hw_config(codec.ptr, i)) != null) {
                hwConfig = (AVCodecHWConfig) hwConfigPointer.get();
                final AVPixelFormat hwConfigPixFmt = hwConfig.pix_fmt();
                hwDeviceType = hwConfig.device_type();
                if ((hwConfig.methods() & AVCodecLib.AV_CODEC_HW_CONFIG_METHOD_HW_DEVICE_CTX) != 0) {
                    if (hwDeviceType == AVHWDeviceType.AV_HWDEVICE_TYPE_D3D11VA || hwDeviceType == AVHWDeviceType.AV_HWDEVICE_TYPE_D3D12VA) {
                        if (hwConfigPixFmt == AVPixelFormat.AV_PIX_FMT_D3D11 || hwConfigPixFmt == AVPixelFormat.AV_PIX_FMT_D3D12) {
                            hwDeviceTypeDetected = true;
                            break;
                        }
                    }
                }
                i++;
            }

            // Because the loop breaks right on the match, hwDeviceType and hwConfig still describe
            // the matched config here.
            if (hwDeviceTypeDetected) {
                // Out-parameter slot for the new device context; only this holder is released in
                // finally, while the context it received stays in hwDeviceContext.
                PPointer<AVBufferRef> hardwareDeviceContextPointer = PPointer.alloc(AVBufferRef.class);
                try {
                    final int avResult = HWContext.av_hwdevice_ctx_create(hardwareDeviceContextPointer, hwDeviceType, null, null, 0);
                    // A non-zero result leaves hwDeviceContext null, so the check below logs the
                    // fallback to software decoding.
                    if (avResult == 0) {
                        hwDeviceContext = ((AVBufferRef) hardwareDeviceContextPointer.getPointer().get()).ptr;
                        logger.debug("Initialized hardware decoder [{}]", hwDeviceType);
                    }
                } finally {
                    STDLib.release(hardwareDeviceContextPointer);
                }
            }
            if (hwDeviceContext == null) {
                logger.debug("Could not initialize hardware decoder, using software decoding instead");
            }
        }

        final AVCodecContext avCodecContext = AVCodecContext.alloc(codec);

        if (hwDeviceContext != null) {
            // The codec context gets a new reference from ref(), not the field's own one, which
            // dispose later unrefs separately.
            avCodecContext.hw_device_ctx(hwDeviceContext.get().ref().ptr);
        }

        // A Count extension on the track sets has_b_frames directly; without one, codecs with
        // AV_CODEC_CAP_DELAY get 1 and all others 0.
        final Count count = ((VideoTrack) getOutputStream()).getExtension(Count.class);
        if(count != null) {
            avCodecContext.has_b_frames(count.getValue());
        }
        else {
            avCodecContext.has_b_frames((codec.capabilities() & AVCodecLib.AV_CODEC_CAP_DELAY) == AVCodecLib.AV_CODEC_CAP_DELAY ? 1 : 0);
        }
        avCodecContext.codec_tag(((VideoTrack) getOutputStream()).getCodecTag());
        avCodecContext.coded_width(((VideoTrack) getOutputStream()).getWidth());
        avCodecContext.coded_height(((VideoTrack) getOutputStream()).getHeight());

        // Despite its name this holds the track's pixel format. ARGB64BE raw video is signalled by
        // the b64a codec tag instead of a pixel format, V210 sets neither, and any other non-null
        // format is mapped to its FFmpeg pixel format.
        final PixelFormat chromaLocation = ((VideoTrack) getOutputStream()).getPixelFormat();
        VideoCodec videoCodec = ((VideoTrack) getOutputStream()).getCodecId();
        if (chromaLocation != null) {
            if(Codec2.RAW_VIDEO.equals(videoCodec) && chromaLocation == PixelFormat.ARGB64BE) {
                avCodecContext.codec_tag(FourCC.fromString("b64a"));
            }
            else if(PixelFormat.V210 != chromaLocation) {
                avCodecContext.pix_fmt(AVPixelFormat.fromPixelFormat(chromaLocation));
            }
        }
        // Extradata depends on the codec: H264 requires a DataBlock or else a DataFrame extension
        // and throws if neither exists, while PACKET_EXTRADATA_VIDEO and all other codecs copy an
        // optional DataPacket or DataProvider. Each copy goes to native memory, with the size
        // taken from the buffer's limit.
        if(videoCodec.equals(Codec2.CODED_BIT_DEPTH_VIDEO)) {
            avCodecContext.bits_per_coded_sample(((VideoTrack) getOutputStream()).getPixelFormat().getBitsPerPixel());
        }
        else if(videoCodec.equals(Codec2.H264)) {
            DataBlock of = ((VideoTrack) getOutputStream()).getExtension(DataBlock.class);
            if(of == null) {
                DataFrame h264AnnexB = ((VideoTrack) getOutputStream()).getExtension(DataFrame.class);
                if(h264AnnexB == null) {
                    throw new IllegalArgumentException("h264 extradata missing. Neither AvcCData nor H264AnnexB found.");
                }
                avCodecContext.extradata(NativeBuffers.copyToNative(h264AnnexB.getData()));
                avCodecContext.extradata_size(h264AnnexB.getData().limit());
            }
            else {
                avCodecContext.extradata(NativeBuffers.copyToNative(of.getData()));
                avCodecContext.extradata_size(of.getData().limit());
            }
        }
        else if(videoCodec.equals(Codec2.PACKET_EXTRADATA_VIDEO)) {
            DataPacket dataPacket = ((VideoTrack) getOutputStream()).getExtension(DataPacket.class);
            if (dataPacket != null) {
                avCodecContext.extradata(NativeBuffers.copyToNative(dataPacket.getData()));
                avCodecContext.extradata_size(dataPacket.getData().limit());
            }
        }
        else {
            DataProvider dataProvider = ((VideoTrack) getOutputStream()).getExtension(DataProvider.class);
            if (dataProvider != null) {
                avCodecContext.extradata(NativeBuffers.copyToNative(dataProvider.getData()));
                avCodecContext.extradata_size(dataProvider.getData().limit());
            }
        }
        avCodecContext.workaround_bugs(1);
        avCodecContext.error_concealment(3);
        avCodecContext.thread_count(cpuThreadCount.getValue());
        AVCodecContext.GetBuffer2Callback getBuffer2Callback = buffer2Callback.getValue();
        if(getBuffer2Callback != null && (codec.capabilities() & AVCodecLib.AV_CODEC_CAP_DR1) == AVCodecLib.AV_CODEC_CAP_DR1) {
            avCodecContext.getBuffer2(getBuffer2Callback);
        }
        return avCodecContext;
    }

    /**
     * Copies the track returned by getOutputStream(), switches it to raw video and clears its
     * codec tag, bit rate, packed longs and every extension type. With a hardware device the pixel
     * format comes from the device's valid software formats, otherwise from the codec context.
     */
    VideoTrack createOutputFormat(AVCodecContext avCodecContext) {
        VideoStreamBuilder videoStreamBuilder = new VideoStreamBuilder();
        VideoTrack inputStream = (VideoTrack) getOutputStream();
        videoStreamBuilder.copyFrom2(inputStream);
        videoStreamBuilder.setCodec(Codec2.RAW_VIDEO);
        if (hwDeviceContext != null) {
            // We need to find a new pixel - preferrably one with the same bitdepth as the input source
            final PixelFormat chromaLocationPixFmt = inputStream.getPixelFormat();
            // A null constraints query also yields an empty list, which makes this method throw.
            final List<PixelFormat> pixelFormats = getSupportedPixelFormats(hwDeviceContext, hwConfig);

            if(pixelFormats.isEmpty()) {
                throw new IllegalStateException("No supported pixel format available");
            }

            // Starts with the first listed format and moves to a later one with more bits per
            // pixel only while the current pick has fewer bits than the source. Example: source
            // 24, list 12, 24, 32: 12 is replaced by 24, then 32 is skipped because 24 is not
            // below 24.
            PixelFormat bestPixelFormatFound = pixelFormats.get(0);
            for (PixelFormat pixelFormat : pixelFormats) {
                if(chromaLocationPixFmt.getBitsPerPixel() > bestPixelFormatFound.getBitsPerPixel()) {
                    if(pixelFormat.getBitsPerPixel() > bestPixelFormatFound.getBitsPerPixel()) {
                        bestPixelFormatFound = pixelFormat;
                    }
                }
            }
            videoStreamBuilder.setPixelFormat(bestPixelFormatFound);
        }
        else {
            AVPixelFormat pixFmt = avCodecContext.pix_fmt();
            // A deprecated full-range format is reported as its MPEG-range counterpart with JPEG
            // color range, the same mapping decodeFrame applies to each frame.
            if(pixFmt.isDeprecatedFullRange()) {
                videoStreamBuilder.setColorRange(ColorRange.JPEG);
                pixFmt = pixFmt.toMPEGRange();
            }
            videoStreamBuilder.setPixelFormat(pixFmt.toPixelFormat());
        }
        videoStreamBuilder.setCodecTag((FourCC)null);
        videoStreamBuilder.setBitRate(-1L);
        videoStreamBuilder.setPackedLongs(new long[0]);
        for (Class extensionType : videoStreamBuilder.getExtensionTypes()) {
            videoStreamBuilder.removeExtensionType(extensionType);
        }

        return videoStreamBuilder.buildVideoStream();
    }

    @Override
    MediaBuffer decodeFrame(AVFrame avFrame) {
        AVPixelFormat avPixelFormat = AVPixelFormat.fromValue(avFrame.format());

        // best_effort_timestamp serves as pts; AVUtilLib.noPtsValue becomes RationalTime.INVALID,
        // and any other value is read in the time base of getInputStream().
        long pts = avFrame.best_effort_timestamp();

        long duration = avFrame.duration();
        RationalTime ptsTime = pts != AVUtilLib.noPtsValue ? RationalTime.of(pts, ((VideoTrack) getInputStream()).getTimeBase()) : RationalTime.INVALID;
        boolean isKeyFrame = avFrame.key_frame() != 0;

        if (logger.isTraceEnabled()) {
            logger.trace("frame.pts: " + avFrame.pts() + ", best_effort_timestamp: " + ptsTime);
        }

        // D3D11 and D3D12 surfaces are transferred into a newly allocated frame whose format is
        // the input track's pixel format; a non-zero result throws, and on success the hardware
        // frame is freed so only the converted frame goes on.
        if (avPixelFormat == AVPixelFormat.AV_PIX_FMT_D3D11 || avPixelFormat == AVPixelFormat.AV_PIX_FMT_D3D12) {
            AVFrame convertedFrame = AVFrame.alloc();
            convertedFrame.format(AVPixelFormat.fromPixelFormat(((VideoTrack) getInputStream()).getPixelFormat()).value());
            final int i = HWContext.av_hwframe_transfer_data(convertedFrame.ptr, avFrame.ptr, 0);
            if(i != 0) {
                throw new IllegalStateException("GPU readback failed: " + i);
            }
            avPixelFormat = AVPixelFormat.fromValue(convertedFrame.format());
            avFrame.free();
            avFrame = convertedFrame;
        }
        // todo: make deprecated pixfmt ranges configurable? If it's not configurable, let's map deprecated pixfmt to mpeg range
        if(avPixelFormat.isDeprecatedFullRange()) {
            // Such formats are accepted only when the input track declares JPEG color range, and
            // are then treated as the matching MPEG-range format.
            if(((VideoTrack) getInputStream()).getColorRange() != ColorRange.JPEG) {
                throw new IllegalArgumentException("Output stream metadata and pixel format returned by deocder mismatch, stream color range: " + ((VideoTrack) getInputStream()).getColorRange() + " pixel format: " + avPixelFormat);
            }
            avPixelFormat = avPixelFormat.toMPEGRange();
        }
        PixelFormat pixelFormat = avPixelFormat.toPixelFormat();
        // A format with no PixelFormat mapping throws here, before any plane is read.
        if (pixelFormat == null) {
            throw new IllegalArgumentException("Unsupported pixel format: " + avPixelFormat);
        }

        // No check for odd/even here atm, try to read out the picture anyway
        List<ByteBuffer> byteBufferList = new ArrayList<>();
        List<Integer> stridesList = new LinkedList<>();

        Pointer[] dataPointerArr = avFrame.data();
        // Reads at most four planes and stops at the first null data pointer. Each buffer spans
        // linesize times plane height, e.g. linesize 1920 and height 1080 give 2,073,600 bytes,
        // and stridesList keeps the linesizes in the same order as byteBufferList.
        for (int i = 0; i < 4; i++) {
            if (dataPointerArr[i] != null) {
                Pointer<?> planePointer = dataPointerArr[i];
                int height = pixelFormat.planeHeight(i, avFrame.height());
                int size = avFrame.linesize()[i] * height;
                stridesList.add(avFrame.linesize()[i]);
                byteBufferList.add(planePointer.asByteBuffer(size));
            }
            else {
                break;
            }
        }

        // Size, aspect ratio, clean aperture and color info come from the track returned by
        // getOutputStream(); pixel format, strides, key-frame flag and pts come from the decoded
        // frame.
        VideoFrameBuilder fb = new VideoFrameBuilder();
        fb.setWidth(((VideoTrack) getOutputStream()).getWidth());
        fb.setHeight(((VideoTrack) getOutputStream()).getHeight());
        fb.setSampleAspectRatio(((VideoTrack)getOutputStream()).getPixelAspectRatio());
        fb.setProfileName(((VideoTrack) getOutputStream()).getCleanAperture());
        fb.setPixelFormat(pixelFormat);
        fb.setStrides(Ints.toArray(stridesList));
        fb.setKeyFrame(isKeyFrame);
        fb.setColorRange(((VideoTrack) getOutputStream()).getColorRange());
        fb.setColorSpace(((VideoTrack) getOutputStream()).getColorSpaceInfo());

        // A duration of 0 becomes RationalTime.INVALID; the frame type is left null when the
        // track's codec id is H264 and taken from pict_type otherwise.
        fb.setDuration(duration != 0L ? RationalTime.of(duration, ((VideoTrack) getInputStream()).getTimeBase()) : RationalTime.INVALID);
        fb.setFrameType(((VideoTrack) getOutputStream()).getCodecId().equals(VideoCodec.H264) ? null : avFrame.pict_type().toVideoFrameType());
        fb.setPts(ptsTime);
        VideoFrameMetadata metadataFrame = fb.build();

        MediaBufferBuilder mediaBuilder = new MediaBufferBuilder()
            .setBuffers(byteBufferList);
        if(frameCallback.getValue() != null) {
            frameCallback.getValue().onFrame(avFrame, mediaBuilder);
        }
        mediaBuilder.setMetadata(Track.class, getInputStream());
        mediaBuilder.setMetadata(VideoFrameMetadata.class, metadataFrame);
        // avFrame::free is handed to the builder through setFlags; decodeFrame itself does not
        // free the frame after this point.
        mediaBuilder.setFlags(avFrame::free);
        mediaBuilder.setDuration(metadataFrame.getDts());
        mediaBuilder.setPts(metadataFrame.getPts());

        // Every buffer passes through here, returned unchanged unless correction is enabled.
        return correctTimestamps(mediaBuilder.create());
    }

    /**
     * When enabled, a frame whose pts is invalid or earlier than the previous one is given
     * lastTimestamp plus the step guessed from the first two frames with valid pts in a row. For
     * example, with pts 0 and 40, the step is 40; a following pts of 30 or INVALID becomes 80. The
     * guessed step is assigned only once.
     */
    private MediaBuffer correctTimestamps(MediaBuffer result) {
        if(!timestampCorrectionEnabled.getValue()) {
            return result;
        }
        RationalTime pts = result.getPts();
        // An invalid pts seen before the step is known is still stored in lastTimestamp, so the
        // next valid frame cannot pair with it: pts 0, INVALID, 40, 80 yields a step of 40 from
        // the last pair.
        if(guessedTimestamp == null && lastTimestamp != null && lastTimestamp.isValid() && pts != null && pts.isValid()) {
            guessedTimestamp = pts.minus(lastTimestamp);
        }

        if(guessedTimestamp != null && lastTimestamp != null) {
            // The replacement rebuilds the VideoFrameMetadata from a copy carrying the guessed pts
            // and duration, so the metadata and the buffer's own pts and duration agree.
            if(pts == null || !pts.isValid() || lastTimestamp.isAfter(pts)) {
                pts = lastTimestamp.plus(guessedTimestamp);
                logger.trace("Non-increasing or invalid pts {}, replacing with guess {}", result.getPts(), pts);
                VideoFrameMetadata inputFrame = result.getExtension(VideoFrameMetadata.class);
                VideoFrameBuilder replacementBuilder = new VideoFrameBuilder().copyFrom(inputFrame);
                replacementBuilder.setDuration(guessedTimestamp);
                replacementBuilder.setPts(pts);
                result = MediaBufferBuilder.from(result, MetadataMode.PROPAGATE)
                    .setMetadata(Track.class, getInputStream())
                    .setMetadata(VideoFrameMetadata.class, replacementBuilder.build())
                    .setPts(pts)
                    .setDuration(guessedTimestamp).build();
            }
        }

        // Storing the replaced pts lets a run of bad timestamps keep advancing by the step instead
        // of repeating one guess.
        lastTimestamp = pts;
        return result;
    }

    private List<PixelFormat> getSupportedPixelFormats(Pointer<AVBufferRef> hwDeviceContext, AVCodecHWConfig hwConfig) {
        List<PixelFormat> supportedPixelFormats = new ArrayList<>();
        // Queries the device's frame constraints for the given config; a null result yields an
        // empty list.
        final Pointer<AVHWFramesConstraints> constraintsPointer = HWContext.av_hwdevice_get_hwframe_constraints(hwDeviceContext, hwConfig.ptr);
        if(constraintsPointer != null) {
            final AVHWFramesConstraints swFormatsPointer = constraintsPointer.get();

            IntPointer avPixelFmtPointer = swFormatsPointer.valid_sw_formats();
            // valid_sw_formats ends with AV_PIX_FMT_NONE, the loop's only bound; formats whose
            // lookup or mapping throws are skipped, so the result can be shorter than the native
            // list.
            for (int i = 0;; ++i) {
                int avPixelFormat = avPixelFmtPointer.getInt(i);
                if (avPixelFormat == AVPixelFormat.AV_PIX_FMT_NONE.value()) {
                    break;
                }

                try {
                    supportedPixelFormats.add(AVPixelFormat.fromValue(avPixelFormat).toPixelFormat());
                }
                catch(Exception e) {
                    // ignore
                }
            }
        }
        return supportedPixelFormats;
    }

    @Override
    public synchronized void dispose() {
        super.dispose();
        if(hwDeviceContext != null) {
            hwDeviceContext.get().unref();
        }
    }

    /**
     * Only the base class is reset; the hardware device, hwConfig and the timestamp-correction
     * state are kept.
     */
    @Override
    public void reset() {
        super.reset();
    }

    @Override
    public MediaBuffer process2(MediaBuffer stream) {

        return super.process2(stream);
    }

    /**
     * The emitted track metadata is always the raw-video description built by createOutputFormat
     * from the given context.
     */
    @Override
    Track createStreamMetadata(AVCodecContext mCodecCtx) {
        return createOutputFormat(mCodecCtx);
    }

    @Override
    public Decision configure(Track inputStream) {
        return super.configure(inputStream);
    }
}
