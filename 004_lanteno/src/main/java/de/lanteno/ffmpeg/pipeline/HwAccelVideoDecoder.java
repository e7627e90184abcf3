/*
 * Decodes compressed video through a native codec context, optionally using D3D11VA hardware
 * decoding for H.264 and HEVC, and turns each decoded frame into a MediaBuffer built from the
 * frame's planes. createCodecContext tries to open a hardware device and configures the context
 * from the input stream. It leaves hwDeviceContext and hwConfig behind, and buildStreamParams
 * relies on them to choose between a hardware or a software output pixel format. decodeFrame reads
 * GPU frames back into that format, normalizes full-range formats and wraps the planes. It then
 * optionally repairs timestamps using lastTimestamp and guessedTimestamp, which carry state from
 * one frame to the next.
 */
package de.lanteno.ffmpeg.pipeline;

import com.google.common.primitives.Ints;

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
import de.lanteno.ffmpeg.metadata.hints.BFrameHint;
import de.lanteno.ffmpeg.metadata.hints.ExtraDataSource;
import de.lanteno.jni.IntPointer;
import de.lanteno.jni.PPointer;
import de.lanteno.jni.Pointer;
import de.lanteno.jni.STDLib;
import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.av.CodecIds;
import de.lanteno.media.av.ColorRange2;
import de.lanteno.media.av.FourCC;
import de.lanteno.media.av.MediaBufferBuilder;
import de.lanteno.media.av.MediaFormats;
import de.lanteno.media.av.PixelFormat;
import de.lanteno.media.av.TimestampPolicy;
import de.lanteno.media.av.filter.DecodeResult;
import de.lanteno.media.av.stream.FrameInfo2;
import de.lanteno.media.av.stream.MediaStream;
import de.lanteno.media.av.stream.StreamInfo;
import de.lanteno.media.av.stream.builder.FrameInfoBuilder;
import de.lanteno.media.av.stream.builder.ParamsBuilder;
import de.lanteno.media.av.stream.extradata.AnnexBExtradata;
import de.lanteno.media.av.stream.extradata.AvcCExtradata;
import de.lanteno.media.av.stream.extradata.HevcExtradata;
import de.lanteno.media.av.time.AvMetadata;
import de.lanteno.settings.CallbackRegistry;
import de.lanteno.settings.ConfigFactory;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * This decoder uses native API of ffmpeg ({@link AVCodec} and {@link AVCodecContext})
 *
 */
public class HwAccelVideoDecoder extends BaseDecoder {
	/**
	 * Custom frame-buffer allocator, null by default; createCodecContext installs it only for
	 * codecs that advertise the DR1 capability.
	 */
	private CallbackRegistry<AVCodecContext.GetBuffer2Callback> getBuffer2Callback = ConfigFactory.create("getBuffer2Callback", null, false,
			AVCodecContext.GetBuffer2Callback.class, this);
	/**
	 * Defaults to false; when true, applyTimestampCorrection may rewrite the pts and duration of
	 * output buffers.
	 */
	private final CallbackRegistry<Boolean> timestampCorrectionEnabled;
	/**
	 * Defaults to false and is read only in createCodecContext, so changing it affects only codec
	 * contexts created afterwards.
	 */
	private CallbackRegistry<Boolean> hwAccelEnabled;
	/**
	 * When set, it is invoked once per decoded frame with the native frame, which is the CPU copy
	 * for hardware frames, and the partly built buffer.
	 */
	private CallbackRegistry<AVFrameListener> avFrameCallback;
	/**
	 * Holds the last hardware config examined, which matches the chosen D3D11VA config only when
	 * the search succeeded; buildStreamParams reads it only when hwDeviceContext is non-null.
	 */
	private AVCodecHWConfig hwConfig;
	/**
	 * Non-null only after device creation succeeded; its presence selects hardware handling in
	 * buildStreamParams, and dispose drops this reference.
	 */
	private Pointer<AVBufferRef> hwDeviceContext;
	/**
	 * Pts of the previous output frame after any correction, so a run of bad timestamps keeps
	 * advancing from corrected values.
	 */
	private AvMetadata lastTimestamp;
	/**
	 * Step between frames, fixed once from the first two consecutive valid timestamps and never
	 * recomputed.
	 */
	private AvMetadata guessedTimestamp;

	public HwAccelVideoDecoder() {
		avFrameCallback = ConfigFactory.create("avFrameCallback", null, false,
				AVFrameListener.class, this);
		hwAccelEnabled = ConfigFactory.create("enableHWAccel", false, false,
				Boolean.class, this);
		timestampCorrectionEnabled = ConfigFactory.create("enableTimestampCorrection", false, false,
				Boolean.class, this);
	}

	public CallbackRegistry<Boolean> getTimestampCorrectionEnabled() {
		return timestampCorrectionEnabled;
	}

	public CallbackRegistry<Boolean> getHwAccelEnabled() {
		return hwAccelEnabled;
	}

	public CallbackRegistry<AVCodecContext.GetBuffer2Callback> getGetBuffer2Callback() {
		return getBuffer2Callback;
	}

	public CallbackRegistry<AVFrameListener> getAvFrameCallback() {
		return avFrameCallback;
	}

	/**
	 * Hardware setup is attempted only when enabled and the codec is H.264 or HEVC; any failure
	 * falls back to software decoding with only a debug log. Throws IllegalArgumentException for
	 * H.264 input that carries neither avcC nor Annex B extradata.
	 */
	@Override
	AVCodecContext createCodecContext(final AVCodec codec) {
		AVCodecID codecId = codec.id();
		if (hwAccelEnabled.getValue() && (AVCodecID.AV_CODEC_ID_H264 == codecId || AVCodecID.AV_CODEC_ID_HEVC == codecId)) {
			AVPixelFormat pixelFormat = null;
			int i = 0;
			// Walks the codec's hardware configs until the list ends or a match is found. Only a
			// D3D11VA config using a device context with the D3D11 pixel format counts as a match,
			// and hwConfig keeps that config.
			for (;;) {
				Pointer<AVCodecHWConfig> codecHWConfigPointer = AVCodecLib.avcodec_get_hw_config(codec.ptr, i);
				if (codecHWConfigPointer == null) {
					break;
				}
				this.hwConfig = codecHWConfigPointer.get();
				if ((hwConfig.methods() & AVCodecLib.AV_CODEC_HW_CONFIG_METHOD_HW_DEVICE_CTX) != 0 && hwConfig.device_type() == AVHWDeviceType.AV_HWDEVICE_TYPE_D3D11VA
						&& hwConfig.pix_fmt() == AVPixelFormat.AV_PIX_FMT_D3D11) {
					pixelFormat = hwConfig.pix_fmt();
					break;
				}
				i++;
			}
			if (pixelFormat != null) {
				// The out-pointer only receives the created buffer reference; the reference is
				// copied out before the finally block frees the holder, whether creation succeeded
				// or not.
				PPointer<AVBufferRef> pointer = PPointer.allocate(AVBufferRef.class);
				try {
					int i1 = HWContext.av_hwdevice_ctx_create(pointer, AVHWDeviceType.AV_HWDEVICE_TYPE_D3D11VA, null, null, 0);
					// A non-zero result means device creation failed, and hwDeviceContext then
					// stays null.
					if (i1 == 0) {
						hwDeviceContext = pointer.deref().get().ptr;
					}
				}
				finally {
					STDLib.free(pointer);
				}
			}
			// Also reached when no D3D11VA config matched, because the device is then never
			// created.
			if (hwDeviceContext == null) {
				logger.debug("Could not initialize hardware decoder, using software decoding instead");
			}
		}
		AVCodecContext codecContext = AVCodecContext.alloc(codec);
		if (hwDeviceContext != null) {
			// The codec context gets its own new reference, so the reference in hwDeviceContext
			// remains this decoder's and is released separately in dispose.
			codecContext.hw_device_ctx(hwDeviceContext.get().ref().ptr);
		}
		// A B-frame hint on the stream takes precedence; otherwise has_b_frames is 1 only when the
		// codec has the DELAY capability and 0 otherwise.
		BFrameHint bFrameHint = ((MediaStream) getInputStreamInfo()).getAttribute(BFrameHint.class);
		if (bFrameHint != null) {
			codecContext.has_b_frames(bFrameHint.getHasBFrames());
		}
		else {
			codecContext.has_b_frames(((codec.capabilities() & AVCodecLib.AV_CODEC_CAP_DELAY) == AVCodecLib.AV_CODEC_CAP_DELAY) ? 1 : 0);
		}
		codecContext.codec_tag(((MediaStream) getInputStreamInfo()).getCodecTag());
		codecContext.coded_width(((MediaStream) getInputStreamInfo()).getWidth());
		codecContext.coded_height(((MediaStream) getInputStreamInfo()).getHeight());
		// Requests reference-counted frames; decodeFrame later ties each frame's freeing to the
		// release of its MediaBuffer.
		codecContext.refcounted_frames(1);
		PixelFormat pixelFormat = ((MediaStream) getInputStreamInfo()).getPixelFormat();
		MediaFormats mediaFormat = ((MediaStream) getInputStreamInfo()).getMediaFormat();
		if (pixelFormat != null) {
			// Uncompressed ARGB64BE is signalled through the b64a codec tag instead of a pixel
			// format, and V210 gets no pixel format set at all.
			if (CodecIds.UNCOMPRESSED.equals(mediaFormat) && pixelFormat == PixelFormat.ARGB64BE) {
				codecContext.codec_tag(FourCC.fromString("b64a"));
			}
			else if (PixelFormat.V210 != pixelFormat) {
				codecContext.pix_fmt(AVPixelFormat.fromPixelFormat(pixelFormat));
			}
		}
		if (mediaFormat.equals(CodecIds.RAW_VIDEO)) {
			codecContext.bits_per_coded_sample(((MediaStream) getInputStreamInfo()).getPixelFormat().getBitsPerPixel());
		}
		else if (mediaFormat.equals(CodecIds.H264)) {
			// avcC extradata is preferred over Annex B; the size passed is the buffer's limit, not
			// its capacity.
			AvcCExtradata avcCData = ((MediaStream) getInputStreamInfo()).getAttribute(AvcCExtradata.class);
			if (avcCData == null) {
				AnnexBExtradata annexBExtradata = ((MediaStream) getInputStreamInfo()).getAttribute(AnnexBExtradata.class);
				if (annexBExtradata == null) {
					throw new IllegalArgumentException("h264 extradata missing. Neither AvcCData nor H264AnnexB found.");
				}
				codecContext.extradata(NativeBuffers.toPointer(annexBExtradata.getData()));
				codecContext.extradata_size(annexBExtradata.getData().limit());
			}
			else {
				codecContext.extradata(NativeBuffers.toPointer(avcCData.getData()));
				codecContext.extradata_size(avcCData.getData().limit());
			}
		}
		else if (mediaFormat.equals(CodecIds.HEVC)) {
			// For HEVC, extradata is optional and the context is left without it when the
			// attribute is absent.
			HevcExtradata avcCData = ((MediaStream) getInputStreamInfo()).getAttribute(HevcExtradata.class);
			if (avcCData != null) {
				codecContext.extradata(NativeBuffers.toPointer(avcCData.getData()));
				codecContext.extradata_size(avcCData.getData().limit());
			}
		}
		else {
			// Other formats take generic extradata only if the stream provides it.
			ExtraDataSource extraDataSource = ((MediaStream) getInputStreamInfo()).getAttribute(ExtraDataSource.class);
			if (extraDataSource != null) {
				codecContext.extradata(NativeBuffers.toPointer(extraDataSource.getData()));
				codecContext.extradata_size(extraDataSource.getData().limit());
			}
		}
		codecContext.workaround_bugs(1);
		codecContext.error_concealment(3);
		codecContext.thread_count(0); // AUTO
		AVCodecContext.GetBuffer2Callback cb = getBuffer2Callback.getValue();
		if (cb != null) {
			// Without DR1 the codec does not use custom get_buffer2 allocation, so the callback is
			// skipped.
			if ((codec.capabilities() & AVCodecLib.AV_CODEC_CAP_DR1) == AVCodecLib.AV_CODEC_CAP_DR1) {
				codecContext.getBuffer2(cb);
			}
		}
		return codecContext;
	}

	/**
	 * The output stream copies the input's parameters but is marked uncompressed. Its FourCC is
	 * cleared, its frame count is set to -1, its key-frame list is emptied and every attribute is
	 * removed, so extradata and hints do not carry over.
	 */
	MediaStream buildStreamParams(final AVCodecContext codecContext) {
		ParamsBuilder paramsBuilder = new ParamsBuilder();
		MediaStream mediaStream = (MediaStream) getInputStreamInfo();
		paramsBuilder.from(mediaStream);
		paramsBuilder.setMediaFormat(CodecIds.UNCOMPRESSED);
		if (hwDeviceContext != null) {
			PixelFormat pixFmt = mediaStream.getPixelFormat();
			List<PixelFormat> supportedPixelFormats = getSupportedPixelFormats(hwDeviceContext, hwConfig);
			if (supportedPixelFormats.isEmpty()) {
				throw new IllegalStateException("No supported pixel format available");
			}
			// Starting from the first supported format, a candidate replaces the current choice
			// only while the input has more bits per pixel than that choice and the candidate does
			// too. For example, an input at 24 bpp with supported formats at 12 and then 24 bpp
			// ends at 24, while an input at 12 bpp keeps the first.
			PixelFormat resultingPixFmt = supportedPixelFormats.get(0);
			for (PixelFormat supportedPixelFormat : supportedPixelFormats) {
				if (pixFmt.getBitsPerPixel() > resultingPixFmt.getBitsPerPixel() && supportedPixelFormat.getBitsPerPixel() > resultingPixFmt.getBitsPerPixel()) {
					resultingPixFmt = supportedPixelFormat;
				}
			}
			paramsBuilder.setPixelFormat(resultingPixFmt);
		}
		else {
			// Full-range JPEG formats are mapped to their MPEG equivalents and recorded as JPEG
			// colour range, matching the check decodeFrame makes on every frame.
			AVPixelFormat pixFmt = codecContext.pix_fmt();
			if (pixFmt.isDeprecatedFullRange()) {
				paramsBuilder.setColorRange(ColorRange2.JPEG);
				pixFmt = pixFmt.toMPEGRange();
			}
			paramsBuilder.setPixelFormat(pixFmt.toPixelFormat());
		}
		paramsBuilder.setFourCC((FourCC)null);
		paramsBuilder.setFrameCount(-1L);
		paramsBuilder.setKeyFrames(new long[0]);
		for (Class attributeClass : paramsBuilder.getAttributeClasses()) {
			paramsBuilder.removeAttribute(attributeClass);
		}
		return paramsBuilder.build();
	}

	/**
	 * The pts comes from best_effort_timestamp in the output time base and is UNDEFINED when it
	 * equals AV_NOPTS_VALUE. The returned buffer owns the native frame until it is released.
	 */
	@Override
	MediaBuffer decodeFrame(AVFrame frame) {
		PixelFormat pixFmt = null;
		AVPixelFormat avPixelFormat = AVPixelFormat.fromValue(frame.format());
		long avPts = frame.best_effort_timestamp();
		long avDuration = frame.pkt_duration();
		AvMetadata ts = avPts != AVUtilLib.AV_NOPTS_VALUE ? AvMetadata.of(avPts, ((MediaStream) getOutputStreamInfo()).getTimeBase()) : AvMetadata.UNDEFINED;
		boolean keyframe = frame.key_frame() != 0;
		if (logger.isTraceEnabled()) {
			logger.trace("pkt_pts: " + frame.pkt_pts() + ", best_effort_timestamp: " + ts);
		}
		// A D3D11 surface is copied into a new CPU frame in the output stream's pixel format. The
		// GPU frame is then freed and the copy replaces it, so everything after this point works
		// on the copy. A non-zero transfer result throws.
		if (avPixelFormat == AVPixelFormat.AV_PIX_FMT_D3D11) {
			// download HW data
			AVFrame tmp_frame = AVFrame.alloc();
			tmp_frame.format(AVPixelFormat.fromPixelFormat(((MediaStream) getOutputStreamInfo()).getPixelFormat()).value());
			int hwTransferResult = HWContext.av_hwframe_transfer_data(tmp_frame.ptr, frame.ptr, 0);
			if (hwTransferResult != 0) {
				throw new IllegalStateException("GPU readback failed: " + hwTransferResult);
			}
			avPixelFormat = AVPixelFormat.fromValue(tmp_frame.format());
			frame.free();
			frame = tmp_frame;
		}

		// FFmpeg uses JPEG pixel formats for full-range streams. We handle full-range streams using metadata,
		// so we normalize the pixel format here.
		if (avPixelFormat.isDeprecatedFullRange()) {
			// A full-range frame is accepted only if buildStreamParams recorded JPEG colour range;
			// otherwise decoder output and stream metadata disagree and decoding stops.
			if (((MediaStream) getOutputStreamInfo()).getColorRange() != ColorRange2.JPEG) {
				throw new IllegalArgumentException("Output stream metadata and pixel format returned by deocder mismatch, " + "stream color range: "
						+ ((MediaStream) getOutputStreamInfo()).getColorRange() + " pixel format: " + avPixelFormat);
			}
			avPixelFormat = avPixelFormat.toMPEGRange();
		}

		pixFmt = avPixelFormat.toPixelFormat();

		if (pixFmt == null) {
			throw new IllegalArgumentException("Unsupported pixel format: " + avPixelFormat);
		}

		List<ByteBuffer> planes = new ArrayList<>();
		List<Integer> linesizes = new LinkedList<>();
		Pointer[] data = frame.data();
		// At most four planes are taken, stopping at the first null data pointer. Each plane's
		// size is its linesize, which may include padding, multiplied by the plane height the
		// pixel format gives for the frame height.
		for (int plane = 0; plane < 4; plane++) {
			if (data[plane] == null) {
				break;
			}
			Pointer planeData = data[plane];
			int planeHeight = pixFmt.planeHeight(plane, frame.height());
			int planeSize = frame.linesize()[plane] * planeHeight;
			linesizes.add(frame.linesize()[plane]);
			planes.add(planeData.asByteBuffer(planeSize));
		}

		FrameInfoBuilder frameInfoFactory = new FrameInfoBuilder();
		// Geometry, aspect ratio, field order and colour information come from the input stream,
		// not from the native frame.
		frameInfoFactory.setWidth(((MediaStream) getInputStreamInfo()).getWidth());
		frameInfoFactory.setHeight(((MediaStream) getInputStreamInfo()).getHeight());
		frameInfoFactory.setPixelAspectRatio(((MediaStream) getInputStreamInfo()).getPixelAspectRatio());
		frameInfoFactory.setFieldOrder(((MediaStream) getInputStreamInfo()).getFieldOrder());
		frameInfoFactory.setPixelFormat(pixFmt);
		frameInfoFactory.setLinesizes(Ints.toArray(linesizes));
		frameInfoFactory.setKeyFrame(keyframe);
		frameInfoFactory.setColorRange(((MediaStream) getInputStreamInfo()).getColorRange());
		frameInfoFactory.setColorSpace(((MediaStream) getInputStreamInfo()).getColorSpace());
		// A packet duration of 0 is treated as unknown.
		frameInfoFactory.setDuration(avDuration != 0 ? AvMetadata.of(avDuration, ((MediaStream) getOutputStreamInfo()).getTimeBase()) : AvMetadata.UNDEFINED);
		// For H.264 the frame type is left null; other formats map the native picture type.
		frameInfoFactory.setFrameType(((MediaStream) getInputStreamInfo()).getMediaFormat().equals(MediaFormats.H264) ? null : frame.pict_type().toVideoFrameType());

		frameInfoFactory.setPts(ts);

		FrameInfo2 vfi = frameInfoFactory.build();
		MediaBufferBuilder frameFactory = new MediaBufferBuilder().setBuffers(planes);

		// The listener runs before the StreamInfo and FrameInfo2 attributes, the release hook, the
		// duration and the pts are set on the builder.
		if (avFrameCallback.getValue() != null) {
			avFrameCallback.getValue().onAVFrame(frame, frameFactory);
		}
		frameFactory.setAttribute(StreamInfo.class, getOutputStreamInfo());
		frameFactory.setAttribute(FrameInfo2.class, vfi);
		// Freeing the native frame is deferred until the buffer is released.
		frameFactory.onRelease(frame::free);
		frameFactory.setDuration(vfi.getDuration());
		frameFactory.setPts(vfi.getPts());
		return applyTimestampCorrection(frameFactory.build());
	}

	/**
	 * When correction is disabled the buffer is returned unchanged and lastTimestamp is not
	 * updated. Example: pts 0, 40, 40, then an invalid pts gives a step of 40, and the last two
	 * frames are rewritten to 80 and 120, each with duration 40.
	 */
	private MediaBuffer applyTimestampCorrection(MediaBuffer profiler) {
		if (!timestampCorrectionEnabled.getValue()) {
			return profiler;
		}
		AvMetadata ts = profiler.getPts();
		// The step is fixed once, from the first two frames with valid pts in a row: pts 0 then 40
		// gives a guess of 40.
		if (guessedTimestamp == null && lastTimestamp != null && lastTimestamp.isValid() && ts != null && ts.isValid()) {
			guessedTimestamp = ts.minus(lastTimestamp);
		}
		// Replacement happens only once a step is known, and only when the pts is missing,
		// invalid, or not strictly after the previous one.
		if (guessedTimestamp != null && lastTimestamp != null && (ts == null || (!ts.isValid() || lastTimestamp.isAtOrAfter(ts)))) {
			ts = lastTimestamp.plus(guessedTimestamp);
			logger.trace("Non-increasing or invalid pts {}, replacing with guess {}", profiler.getPts(), ts);
			FrameInfo2 fi = profiler.getAttribute(FrameInfo2.class);
			FrameInfoBuilder fib = new FrameInfoBuilder().from(fi).setDuration(guessedTimestamp).setPts(ts);
			// The buffer is rebuilt with the corrected pts and duration in both its own fields and
			// a fresh FrameInfo2.
			profiler = MediaBufferBuilder.from(profiler, TimestampPolicy.PROPAGATE).setAttribute(StreamInfo.class, getOutputStreamInfo()).setAttribute(FrameInfo2.class, fib.build()).setPts(ts)
					.setDuration(guessedTimestamp).create();
		}
		lastTimestamp = ts;
		return profiler;
	}

	/**
	 * Reads the device's valid software formats, a list terminated by AV_PIX_FMT_NONE, and keeps
	 * their order. Formats whose conversion throws are skipped. Null constraints yield an empty
	 * list, which makes buildStreamParams throw.
	 */
	private List<PixelFormat> getSupportedPixelFormats(Pointer<AVBufferRef> hwDeviceContext, AVCodecHWConfig hwConfig) {
		List<PixelFormat> supported = new ArrayList<>();
		Pointer<AVHWFramesConstraints> av_hwdevice_get_hwframe_constraints = HWContext.av_hwdevice_get_hwframe_constraints(hwDeviceContext,
				hwConfig.ptr);
		if (av_hwdevice_get_hwframe_constraints != null) {
			AVHWFramesConstraints hwFramesConstraints = av_hwdevice_get_hwframe_constraints.get();
			IntPointer intPointer = hwFramesConstraints.valid_sw_formats();
			int i = 0;
			for (;;) {
				int value = intPointer.getInt(i);
				if (value == AVPixelFormat.AV_PIX_FMT_NONE.value()) {
					break;
				}
				try {
					supported.add(AVPixelFormat.fromValue(value).toPixelFormat());
				}
				catch (Exception e) {
					// ignore pixel formats that cannot be converted
				}
				i++;
			}
		}
		return supported;
	}

	/**
	 * Superclass disposal runs first; afterwards only this decoder's own device-context reference
	 * is dropped, since the codec context took a separate one.
	 */
	@Override
	public synchronized void dispose() {
		super.dispose();
		if (hwDeviceContext != null) {
			hwDeviceContext.get().unref();
		}
	}
	
	@Override
	public void flushDecoder() {
		super.flushDecoder();
	}
	
	@Override
	public MediaBuffer processFrame(MediaBuffer chunk) {
		return super.processFrame(chunk);
	}
	
	@Override
	StreamInfo createFrameParams(AVCodecContext codecContext) {
		return buildStreamParams(codecContext);
	}
	
	@Override
	public DecodeResult createDecoderOutput(StreamInfo frameParams) {
		return super.createDecoderOutput(frameParams);
	}

}
