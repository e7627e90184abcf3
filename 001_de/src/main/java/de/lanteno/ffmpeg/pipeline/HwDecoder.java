/*
 * Builds and runs an FFmpeg video decoder that can use a D3D11VA device for H.264 and HEVC, and
 * turns each decoded AVFrame into a MediaBuffer. createCodecContext configures the codec context
 * from the input stream and, when hardware acceleration is enabled, creates the device context.
 * createStream describes the raw video output, and wrapFrame converts each frame, reading GPU
 * frames back into system memory first. hwDeviceCtx and hwConfig are set in createCodecContext,
 * read by createStream, and hwDeviceCtx is released in dispose. So the hardware output format only
 * takes effect if createCodecContext ran before createStream.
 */
package de.lanteno.ffmpeg.pipeline;

import com.google.common.primitives.Ints;

import de.lanteno.attribute.Attribute2;
import de.lanteno.attribute.AttributeFactory;
import de.lanteno.ffmpeg.sidedata.DataProvider;
import de.lanteno.ffmpeg.sidedata.StreamIndex;
import de.lanteno.ffmpeg.jni.NativeBufferUtils;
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
import de.lanteno.jni.IntPointer;
import de.lanteno.jni.PPointer;
import de.lanteno.jni.Pointer;
import de.lanteno.jni.STDLib;
import de.lanteno.media.av.Codec2;
import de.lanteno.media.av.ColorRange2;
import de.lanteno.media.av.FourCC;
import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.av.MediaBufferBuilder;
import de.lanteno.media.av.PixelFormat;
import de.lanteno.media.av.VideoCodec;
import de.lanteno.media.av.filter.StageResult;
import de.lanteno.media.av.streams.FrameParameters;
import de.lanteno.media.av.streams.Stream2;
import de.lanteno.media.av.streams.VideoStream;
import de.lanteno.media.av.streams.FrameType;
import de.lanteno.media.av.container.impl.VideoFrameBuilder;
import de.lanteno.media.av.container.impl.VideoStreamBuilder;
import de.lanteno.media.av.stream.properties.H264ConfigData;
import de.lanteno.media.av.stream.properties.H264ParameterSets;
import de.lanteno.media.av.stream.properties.HevcConfigData;
import de.lanteno.media.av.time.TimeValue;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class HwDecoder extends FFmpegDecoder<VideoStream> {

    /**
     * A non-null callback set before the codec context is built is installed as the context's
     * get_buffer2 hook; null keeps the codec's own frame allocation.
     */
    private Attribute2<AVCodecContext.GetBuffer2Callback> buffer2Callback = AttributeFactory.<AVCodecContext.GetBuffer2Callback>create("getBuffer2Callback", null, false, AVCodecContext.GetBuffer2Callback.class, this);

    /**
     * Optional listener that wrapFrame calls with the native frame and its buffer builder, before
     * stream and frame metadata are attached.
     */
    private Attribute2<FrameListener> frameCallback;

    /**
     * Defaults to false; only when true are H.264 and HEVC decoders tried on a D3D11VA device.
     */
    private Attribute2<Boolean> hwAccelEnabled;

    private Attribute2<Integer> cpuThreadCount;

    /**
     * Set only after a D3D11VA device was created successfully; non-null selects the hardware
     * branch in createStream, and dispose unreferences it.
     */
    private Pointer<AVBufferRef> hwDeviceCtx;
    /**
     * Holds the last config the scan in createCodecContext looked at; whenever hwDeviceCtx gets
     * set, this is the matching D3D11VA config that listHwFormats queries.
     */
    private AVCodecHWConfig hwConfig;

    public HwDecoder() {

        frameCallback = AttributeFactory.create(
                "avFrameCallback",
                null,
                false,
                FrameListener.class,
                this
        );

        hwAccelEnabled = AttributeFactory.create(
                "enableHWAccel",
                false,
                false,
                Boolean.class,
                this
        );
        // The default of 0 is passed unchanged to thread_count, which lets libavcodec choose the
        // number of threads itself.
        cpuThreadCount = AttributeFactory.create("cpuThreadCount", 0, false, Integer.class, this);
    }

    public Attribute2<Integer> getCpuThreadCount() {
        return cpuThreadCount;
    }

    public Attribute2<Boolean> getHwAccelEnabled() {
        return hwAccelEnabled;
    }

    public Attribute2<AVCodecContext.GetBuffer2Callback> getBuffer2Callback() {
        return buffer2Callback;
    }

    public Attribute2<FrameListener> getFrameCallback() {
        return frameCallback;
    }

    @Override
    AVCodecContext createCodecContext(AVCodec codec) {
        AVCodecID id = codec.id();
        // Hardware setup is tried only for H.264 and HEVC with acceleration enabled; for other
        // codecs this method creates no device and the context decodes in software.
        if (hwAccelEnabled.getValue() &&
                (AVCodecID.AV_CODEC_ID_H264 == id || AVCodecID.AV_CODEC_ID_HEVC == id)) {
            AVPixelFormat fmt = null;
            // Scans configs until avcodec_get_hw_config returns null or a match is found; fmt is set
            // only by a device-context config for D3D11VA with D3D11 frames.
            for (int i = 0; ; ++i) {
                Pointer<AVCodecHWConfig> cfg = AVCodecLib.avcodec_get_hw_config(codec.ptr, i);
                if (cfg == null) {
                    break;
                }
                hwConfig = cfg.get();
                if ((hwConfig.methods() & AVCodecLib.AV_CODEC_HW_CONFIG_METHOD_HW_DEVICE_CTX) != 0 &&
                        (hwConfig.device_type() == AVHWDeviceType.AV_HWDEVICE_TYPE_D3D11VA) &&
                        (hwConfig.pix_fmt() == AVPixelFormat.AV_PIX_FMT_D3D11)) {
                    fmt = hwConfig.pix_fmt();
                    break;
                }
            }
            if (fmt != null) {
                // The out-parameter slot is native memory and is freed in finally on success and
                // failure alike; the device reference read out of it lives on in this.hwDeviceCtx.
                PPointer<AVBufferRef> c = PPointer.allocate(AVBufferRef.class);
                try {
                    // av_hwdevice_ctx_create returns 0 on success and a negative error code
                    // otherwise; on failure nothing is stored and the debug message below is
                    // logged.
                    if (0 == HWContext.av_hwdevice_ctx_create(c, AVHWDeviceType.AV_HWDEVICE_TYPE_D3D11VA, null, null, 0)) {
                        AVBufferRef hwDeviceCtx = c.getPointer().get();
                        this.hwDeviceCtx = hwDeviceCtx.ptr;
                    }
                } finally {
                    STDLib.free(c);
                }
            }
            if (hwDeviceCtx == null) {
                logger.debug("Could not initialize hardware decoder, using software decoding instead");
            }
        }

        AVCodecContext codecContext = AVCodecContext.alloc(codec);
        if (hwDeviceCtx != null) {
            // The codec receives its own new reference via ref(), so the decoder's reference in
            // hwDeviceCtx stays valid until dispose releases it.
            codecContext.hw_device_ctx(hwDeviceCtx.get().ref().ptr);
        }
        StreamIndex si = getInput().unwrap(StreamIndex.class);
        // has_b_frames comes from the input's StreamIndex when present; otherwise it is 1 if the
        // codec declares AV_CODEC_CAP_DELAY and 0 if not.
        if (si != null) {
            codecContext.has_b_frames(si.getIndex());
        } else {
            int has_b_frames = (codec.capabilities() & AVCodecLib.AV_CODEC_CAP_DELAY) == AVCodecLib.AV_CODEC_CAP_DELAY ? 1 : 0;
            codecContext.has_b_frames(has_b_frames);
        }
        // Tag and coded dimensions are copied from the input stream before the codec-specific
        // overrides below, which may replace the tag.
        codecContext.codec_tag(getInput().getFourCC());
        codecContext.coded_width(getInput().getWidth());
        codecContext.coded_height(getInput().getHeight());
        // decoded frames are always reference-counted (the binding has no refcounted_frames)
        final PixelFormat pf = getInput().getPixelFormat();
        VideoCodec streamCodec = getInput().getCodec();
        if (pf != null) {
            // Raw ARGB64BE is described by the b64a tag instead of a pix_fmt, and V210 leaves
            // pix_fmt unset; every other format is converted and set directly.
            if (Codec2.RAW_VIDEO.equals(streamCodec) && pf == PixelFormat.ARGB64BE) {
                codecContext.codec_tag(FourCC.fromString("b64a"));
            } else if (PixelFormat.V210 != pf) {
                codecContext.pix_fmt(AVPixelFormat.fromPixelFormat(pf));
            }
        }
        if (streamCodec.equals(Codec2.RAW_VIDEO)) {
            // Raw video also needs the bits per coded sample, taken from the input pixel format's
            // bits per pixel.
            codecContext.bits_per_coded_sample(getInput().getPixelFormat().getBitsPerPixel());
        } else if (streamCodec.equals(Codec2.H264)) {
            // H.264 must carry extradata: avcC config data is preferred, Annex B parameter sets
            // are the fallback, and with neither the context is rejected.
            H264ConfigData avcCData = getInput().unwrap(H264ConfigData.class);
            if (avcCData == null) {
                H264ParameterSets h264AnnexB = getInput().unwrap(H264ParameterSets.class);
                if (h264AnnexB == null) {
                    throw new IllegalArgumentException("h264 extradata missing. Neither AvcCData nor H264AnnexB found.");
                }
                codecContext.extradata(NativeBufferUtils.copyToNative(h264AnnexB.getData()));
                codecContext.extradata_size(h264AnnexB.getData().limit());
            } else {
                codecContext.extradata(NativeBufferUtils.copyToNative(avcCData.getData()));
                codecContext.extradata_size(avcCData.getData().limit());
            }
        } else if (streamCodec.equals(Codec2.HEVC)) {
            // HEVC and all other codecs get extradata only when the matching config object is
            // present; without it none is set and no error is raised.
            HevcConfigData hevcConfig = getInput().unwrap(HevcConfigData.class);
            if (hevcConfig != null) {
                codecContext.extradata(NativeBufferUtils.copyToNative(hevcConfig.getData()));
                codecContext.extradata_size(hevcConfig.getData().limit());
            }
        } else {
            DataProvider codecData = getInput().unwrap(DataProvider.class);
            if (codecData != null) {
                codecContext.extradata(NativeBufferUtils.copyToNative(codecData.getData()));
                codecContext.extradata_size(codecData.getData().limit());
            }
        }
        // FF_BUG_AUTODETECT
        codecContext.workaround_bugs(1);
        // FF_EC_GUESS_MVS | FF_EC_DEBLOCK
        codecContext.error_concealment(3);
        codecContext.thread_count(cpuThreadCount.getValue());

        AVCodecContext.GetBuffer2Callback getBuffer2Callback = buffer2Callback.getValue();
        if (getBuffer2Callback != null) {
            codecContext.getBuffer2(getBuffer2Callback);
        }
        return codecContext;
    }

    @Override
    VideoStream createStream(AVCodecContext codecContext) {
        VideoStreamBuilder builder = new VideoStreamBuilder();
        VideoStream in = getInput();
        // Starts from a copy of the input description and switches the codec to raw video, because
        // this stage outputs decoded pictures.
        builder.fromVideoStream(in);
        builder.setCodec(Codec2.RAW_VIDEO);
        // On the hardware path the format is picked from the device's valid software formats.
        // Starting from the first, it moves to a later format only while the source has more bits
        // per pixel than the current pick and the candidate does too. E.g. 12- then 24-bit formats
        // with a 16-bit source: 16 > 12 and 24 > 12, so the 24-bit one wins; with a 12-bit source
        // the first is kept.
        if (hwDeviceCtx != null) {
            PixelFormat srcFormat = in.getPixelFormat();
            List<PixelFormat> availableFormats = listHwFormats(hwDeviceCtx, hwConfig);
            if (availableFormats.isEmpty()) {
                throw new IllegalStateException("No supported pixel format available");
            }
            PixelFormat bestFormat = availableFormats.get(0);
            for (PixelFormat next : availableFormats) {
                if (srcFormat.getBitsPerPixel() > bestFormat.getBitsPerPixel() && next.getBitsPerPixel() > bestFormat.getBitsPerPixel()) {
                    bestFormat = next;
                }
            }
            builder.setPixelFormat(bestFormat);
        } else {
            // In software the context's pix_fmt is used, and a deprecated full-range format is
            // published as its MPEG-range equivalent plus a JPEG colour range, which wrapFrame
            // checks later.
            AVPixelFormat pixelFormat = codecContext.pix_fmt();
            if (pixelFormat.isDeprecatedFullRange()) {
                builder.setColorRange(ColorRange2.JPEG);
                pixelFormat = pixelFormat.toMPEGRange();
            }
            builder.setPixelFormat(pixelFormat.toPixelFormat());
        }
        // Tag, bit rate and timestamps of the compressed input do not describe the raw output, so
        // they are cleared.
        builder.setFourCC(null);
        builder.setBitRate(-1);
        builder.setTimestamps(new long[0]);

        // Every extension type copied from the input is removed, so the raw stream description
        // carries none of the input's attached extensions.
        for (Object extensionType : builder.getExtensionTypes()) {
            builder.removeExtensionType((Class<?>) extensionType);
        }
        return builder.buildVideoStream();
    }

    @Override
    MediaBuffer wrapFrame(AVFrame frame) {
        AVPixelFormat f = AVPixelFormat.fromValue(frame.format());
        long pts = frame.best_effort_timestamp();
        long duration = frame.duration();
        // Timestamps are in the time base of the packets sent (the output stream's); a missing pts becomes TimeValue.INVALID.
        TimeValue tv = pts != AVUtilLib.noPtsValue ? TimeValue.of(pts, getOutput().getTimeBase()) : TimeValue.INVALID;
        boolean key_frame = frame.key_frame() != 0;
        if (logger.isTraceEnabled()) {
            logger.trace("pkt_pts: " + frame.pts() + ", best_effort_timestamp: " + tv);
        }

        if (f == AVPixelFormat.AV_PIX_FMT_D3D11) {
            // copy the GPU frame back into system memory
            AVFrame out = AVFrame.alloc();

            // The readback requests the output format chosen in createStream; after a successful
            // transfer the hardware frame is freed and all later steps, including the release
            // wired up below, use the copy.
            AVPixelFormat newFormat = AVPixelFormat.fromPixelFormat(getOutput().getPixelFormat());

            out.format(newFormat.value());
            int ret = HWContext.av_hwframe_transfer_data(out.ptr, frame.ptr, 0);
            if (ret != 0) {
                throw new IllegalStateException("GPU readback failed: " + ret);
            }
            // The format is reread from the transferred frame because it decides the plane layout
            // below.
            f = AVPixelFormat.fromValue(out.format());
            frame.free();
            frame = out;

        }

        // A deprecated full-range format is accepted only if createStream marked the output JPEG;
        // it is then treated as its MPEG-range counterpart, and any other colour range throws.
        if (f.isDeprecatedFullRange()) {
            if (getOutput().getColorRange() == ColorRange2.JPEG) {
                f = f.toMPEGRange();
            } else {
                throw new IllegalArgumentException("Output stream metadata and pixel format returned by deocder mismatch, " +
                        "stream color range: " + getOutput().getColorRange() + " pixel format: " + f);
            }
        }

        PixelFormat pf = f.toPixelFormat();
        if (pf == null) {
            throw new IllegalArgumentException("Unsupported pixel format: " + f);
        }

        // Wraps at most four planes and stops at the first null data pointer; each buffer spans
        // linesize times plane height, e.g. a linesize of 2048 and a plane height of 1080 gives
        // 2,211,840 bytes, and the strides list keeps the same order.
        int planes = 0;
        List<ByteBuffer> buffers = new ArrayList<>();
        List<Integer> lineSizes = new LinkedList<>();
        for (Pointer pp : frame.data()) {
            if (planes < 4 && pp != null) {
                int planeHeight = pf.planeHeight(planes, frame.height());
                int byteBufferSize = frame.linesize()[planes] * planeHeight;
                lineSizes.add(frame.linesize()[planes]);
                buffers.add(pp.asByteBuffer(byteBufferSize));
            } else {
                break;
            }
            planes++;
        }

        VideoFrameBuilder fpb = new VideoFrameBuilder();
        // Size, aspect ratio, clean aperture and colour metadata come from the input stream rather
        // than the decoded frame; only format, strides, key flag, type, pts and duration come from
        // the frame itself.
        fpb.setWidth(getInput().getWidth());
        fpb.setHeight(getInput().getHeight());
        fpb.setSampleAspectRatio(getInput().getPixelAspectRatio());
        fpb.setCleanAperture(getInput().getCleanAperture());
        fpb.setPixelFormat(pf);
        fpb.setStrides(Ints.toArray(lineSizes));
        fpb.setKeyFrame(key_frame);
        fpb.setColorRange(getInput().getColorRange());
        fpb.setColorMatrix(getInput().getColorMatrix());
        // A duration of 0 counts as unknown and becomes TimeValue.INVALID; other values use the
        // output time base, like the pts.
        fpb.setDuration(duration != 0 ? TimeValue.of(duration, getOutput().getTimeBase()) : TimeValue.INVALID);
        // H.264 frames get no frame type
        var frameType = getInput().getCodec().equals(VideoCodec.H264) ? null : FrameType.valueOf(frame.pict_type().toVideoFrameType().name());
        fpb.setType(frameType);
        fpb.setPts(tv);
        FrameParameters frameParameters = fpb.build();

        MediaBufferBuilder builder = new MediaBufferBuilder().setBuffers(buffers);
        // The listener sees the native frame while its planes are only wrapped, before Stream2 and
        // FrameParameters metadata are added to the builder.
        if (frameCallback.getValue() != null) {
            frameCallback.getValue().onAVFrame(frame, builder);
        }
        builder.setMetadata(Stream2.class, getOutput());
        builder.setMetadata(FrameParameters.class, frameParameters);
        // The frame is not freed here, because the wrapped ByteBuffers point into its native
        // memory; frame::free is handed to the builder instead.
        builder.setFlags(frame::free);
        builder.setDuration(frameParameters.getDuration());
        builder.setPts(frameParameters.getPts());
        return builder.create();
    }

    /**
     * Asks the device for frame constraints under this config and returns the valid software
     * formats as PixelFormats; if there are no constraints the list is empty, and createStream
     * then throws.
     */
    private List<PixelFormat> listHwFormats(Pointer<AVBufferRef> hwDeviceCtx, AVCodecHWConfig hwConfig) {
        List<PixelFormat> formats = new ArrayList<>();
        Pointer<AVHWFramesConstraints> constraints =
            HWContext.av_hwdevice_get_hwframe_constraints(hwDeviceCtx, hwConfig.ptr);
        if (constraints == null) {
            return formats;
        }

        IntPointer fmtPtr = constraints.get().valid_sw_formats();

        // the list of formats is terminated by AV_PIX_FMT_NONE
        int i = 0;
        while (fmtPtr.getInt(i) != AVPixelFormat.AV_PIX_FMT_NONE.value()) {
            int fmt = fmtPtr.getInt(i);
            // A format whose conversion throws is skipped, so one unknown entry does not fail the
            // whole list.
            try {
                formats.add(AVPixelFormat.fromValue(fmt).toPixelFormat());
            } catch (Exception ignored) {}
            i++;
        }
        return formats;
    }

    @Override
    public synchronized void dispose() {
        super.dispose();
        // After the base cleanup, drops the decoder's own device reference from
        // av_hwdevice_ctx_create; without a hardware device there is nothing to release.
        if (hwDeviceCtx != null) {
            hwDeviceCtx.get().unref();
        }
    }

    @Override
    public void reset() {
        super.reset();
    }

    @Override
    public MediaBuffer process(MediaBuffer input) {
        return super.process(input);
    }

    @Override
    public StageResult configure(Stream2 input) {
        return super.configure(input);
    }
}
