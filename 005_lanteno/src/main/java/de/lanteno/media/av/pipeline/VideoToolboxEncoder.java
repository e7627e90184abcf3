/*
 * Encodes video frames with an Apple VideoToolbox compression session. prepare must run first: it
 * creates the session with an output callback, applies field, bit rate, codec and color
 * properties, and derives the output stream. encode submits each frame, while the callback retains
 * finished samples into a queue. pollOutputBuffer turns at most one queued sample per call into a
 * Buffer with adjusted, rescaled timing. A null frame flushes the session, and dispose invalidates
 * it and releases any samples still queued.
 */
package de.lanteno.media.av.pipeline;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;

import de.lanteno.apple.frameworks.jni.corefoundation.CFBase;
import de.lanteno.apple.frameworks.jni.corefoundation.CFDictionary;
import de.lanteno.apple.frameworks.jni.corefoundation.CFDictionary.CFDictionaryRef;
import de.lanteno.apple.frameworks.jni.corefoundation.CFNumber;
import de.lanteno.apple.frameworks.jni.corefoundation.CFNumber.CFBooleanRef;
import de.lanteno.apple.frameworks.jni.corefoundation.CFString;
import de.lanteno.apple.frameworks.jni.corefoundation.CFString.CFStringRef;
import de.lanteno.apple.frameworks.jni.coremedia.BlockBufferBuilder;
import de.lanteno.apple.frameworks.jni.coremedia.CMFormatDescription;
import de.lanteno.apple.frameworks.jni.coremedia.CMFormatDescription.CMVideoCodecType;
import de.lanteno.apple.frameworks.jni.coremedia.CMSampleBuffer;
import de.lanteno.apple.frameworks.jni.coremedia.CMSampleBuffer.CMSampleBufferRef;
import de.lanteno.apple.frameworks.jni.coremedia.CMTimeHeader;
import de.lanteno.apple.frameworks.jni.coremedia.CMTimeHeader.CMTime;
import de.lanteno.apple.frameworks.jni.coremedia.SampleTimingBuilder;
import de.lanteno.apple.frameworks.jni.corevideo.CVPixelBuffer;
import de.lanteno.apple.frameworks.jni.corevideo.CVPixelBuffer.CVPixelBufferRef;
import de.lanteno.apple.frameworks.jni.videotoolbox.VTCompressionProperties;
import de.lanteno.apple.frameworks.jni.videotoolbox.VTCompressionSession;
import de.lanteno.apple.frameworks.jni.videotoolbox.VTCompressionSession.VTCompressionOutputCallback;
import de.lanteno.apple.frameworks.jni.videotoolbox.VTCompressionSession.VTCompressionSessionRef;
import de.lanteno.apple.frameworks.jni.videotoolbox.VTSession;
import de.lanteno.apple.frameworks.videotoolbox.VTStatus;
import de.lanteno.jni.Block;
import de.lanteno.jni.Library;
import de.lanteno.jni.Pointer;
import de.lanteno.jni.STDLib;
import de.lanteno.media.av.Buffer;
import de.lanteno.media.av.CodecType;
import de.lanteno.media.av.ColorMatrix;
import de.lanteno.media.av.FieldOrder;
import de.lanteno.media.av.Level;
import de.lanteno.media.av.PixelFormat;
import de.lanteno.media.av.Profile;
import de.lanteno.media.av.TransferFunction;
import de.lanteno.media.av.VideoCodec;
import de.lanteno.media.av.VideoCodecs;
import de.lanteno.media.av.codec.AbstractCodec;
import de.lanteno.media.av.codec.CodecSetup;
import de.lanteno.media.av.codec.LatencyMode;
import de.lanteno.media.av.codec.StreamMode;
import de.lanteno.media.av.h264.H264Level;
import de.lanteno.media.av.h264.H264Profile;
import de.lanteno.media.av.hevc.HevcProfile;
import de.lanteno.media.av.prores.ArriProperty;
import de.lanteno.media.av.stream.FrameTimes;
import de.lanteno.media.av.stream.MediaStream;
import de.lanteno.media.av.stream.TimingInfo;
import de.lanteno.media.av.stream.VideoStream;
import de.lanteno.media.av.stream.attribute.CodecName;
import de.lanteno.media.av.stream.builder.VideoStreamBuilder;
import de.lanteno.media.av.time.MediaValue;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VideoToolboxEncoder extends AbstractCodec {

	/**
	 * Created in prepare and released in dispose; null before prepare.
	 */
	private VTCompressionSessionRef ___compressionSession;
	/**
	 * Kept in a field for as long as the session that calls it exists.
	 */
	private Block<VTCompressionOutputCallback> ___outputCallback;
	private VideoStream outputStream;
	/**
	 * Set to true for H264 and HEVC. Decode timestamps are then shifted by dtsShift, and output is
	 * held back until that shift is known.
	 */
	private boolean reorderFrames = false;
	/**
	 * Computed once from the first queued samples, then applied to every later output sample.
	 */
	private MediaValue dtsShift;
	/**
	 * Makes sure the session is flushed only once, even when encode(null) is called repeatedly to
	 * drain output.
	 */
	private boolean endOfStreamSent;
	private Logger logger = LoggerFactory.getLogger(getClass());
	
	@Override
	public CodecSetup prepare(MediaStream inStream) {
		Preconditions.checkNotNull(inStream, "no inStream");
		// Only video streams are accepted; any other stream fails this cast with
		// ClassCastException.
		VideoStream videoStream = (VideoStream)inStream;
		EncoderConfiguration encoderConfig = encoderConfig().get();
		Preconditions.checkNotNull(encoderConfig, "no configuration specified");
		VideoCodec codec = encoderConfig.codec().get();
		Preconditions.checkNotNull(codec, "no codec specified");

		///////////COMPRESSION SESSION

		___compressionSession = createCompressionSession(videoStream);

		// Pointer-sized out-parameter slot for the supported-property dictionary, freed in the
		// finally block. The session must already exist for this query, which is why it is created
		// first.
		Pointer<CFDictionaryRef> SupportedPropertyDictionary = STDLib.calloc(1, Library.POINTER_SIZE).asPointer(CFDictionaryRef.class);
		CFDictionaryRef supportedProperties = null;
		// Every key and value put here is retained or newly created. releaseAll in the finally
		// block drops these references whether or not setting the properties succeeds.
		Map propMap = new LinkedHashMap<>();
		CFDictionaryRef allProperties = null;
		try {
			VTStatus.check(VTSession.VTSessionCopySupportedPropertyDictionary(___compressionSession, SupportedPropertyDictionary));
			supportedProperties = SupportedPropertyDictionary.get();

			// Field settings are applied only when the session lists FieldCount as supported. Any
			// non-progressive order other than top field first is tagged bottom first.
			if (videoStream.getFieldOrder() != FieldOrder.PROGRESSIVE) {
				if (CFDictionary.CFDictionaryContainsKey(supportedProperties, VTCompressionProperties.kVTCompressionPropertyKey_FieldCount)) {
					propMap.put(CFBase.CFRetain(VTCompressionProperties.kVTCompressionPropertyKey_FieldCount), CFNumber.create(2));
					if (videoStream.getFieldOrder() == FieldOrder.INTERLACED_TOP_FIELD_FIRST) {
						propMap.put(CFBase.CFRetain(VTCompressionProperties.kVTCompressionPropertyKey_FieldDetail), CFBase.CFRetain(CMFormatDescription.kCMFormatDescriptionFieldDetail_TemporalTopFirst));
					} else {
						propMap.put(CFBase.CFRetain(VTCompressionProperties.kVTCompressionPropertyKey_FieldDetail), CFBase.CFRetain(CMFormatDescription.kCMFormatDescriptionFieldDetail_TemporalBottomFirst));
					}
				}
			}
			
			// The configured bit rate is truncated to int for AverageBitRate; for example,
			// 5000000.9 becomes 5000000.
			Double fps = encoderConfig.bitRate().get();
			if (fps != null) {
				propMap.put(CFBase.CFRetain(VTCompressionProperties.kVTCompressionPropertyKey_AverageBitRate), CFNumber.create(fps.intValue()));
			}

			// H264 and HEVC enable frame reordering, so AllowFrameReordering is written as true in
			// both branches.
			if (VideoCodecs.H264 == codec) {
				reorderFrames = true;
				Level level = encoderConfig.level().get();
				Profile profile = encoderConfig.profile().get();
				// ProfileLevel is set only when both a profile and a level are configured.
				if (profile != null && level != null)
					propMap.put(CFBase.CFRetain(VTCompressionProperties.kVTCompressionPropertyKey_ProfileLevel), CFBase.CFRetain(profileLevelKey(profile, level)));
				propMap.put(CFBase.CFRetain(VTCompressionProperties.kVTCompressionPropertyKey_AllowFrameReordering), reorderFrames ? CFBase.CFRetain(CFNumber.kCFBooleanTrue) : CFBase.CFRetain(CFNumber.kCFBooleanFalse));
			} else if (VideoCodecs.HEVC == codec) {
				reorderFrames = true;
				Profile profile = encoderConfig.profile().get();
				// HEVC passes no level, which profileLevelKey maps to an auto-level key.
				if (profile != null)
					propMap.put(CFBase.CFRetain(VTCompressionProperties.kVTCompressionPropertyKey_ProfileLevel), CFBase.CFRetain(profileLevelKey(profile, null)));
				propMap.put(CFBase.CFRetain(VTCompressionProperties.kVTCompressionPropertyKey_AllowFrameReordering), reorderFrames ? CFBase.CFRetain(CFNumber.kCFBooleanTrue) : CFBase.CFRetain(CFNumber.kCFBooleanFalse));
			} else if (VideoCodecs.PRORES.equals(codec)) {
				// The profile must be an ArriProperty here or the cast fails. Unless bitsPerSample
				// is configured, depth is 32 for the two 4444 profiles and 24 otherwise, and a
				// null profile also gives 24. For example, 4444 XQ without a setting gives depth
				// 32 with PreserveAlphaChannel true, while 422 gives 24 with it false.
				ArriProperty arriProperty = (ArriProperty)encoderConfig.profile().get();
				int videoBitsPerSample = encoderConfig.bitsPerSample().getOr(
						ArriProperty.PRORES_4444.equals(arriProperty) || ArriProperty.PRORES_4444_XQ.equals(arriProperty) ? 32 : 24);
				propMap.put(CFBase.CFRetain(VTCompressionProperties.kVTCompressionPropertyKey_Depth), CFNumber.create(videoBitsPerSample));
				propMap.put(CFString.CFSTR("kVTCodecPropertyKey_PreserveAlphaChannel"), videoBitsPerSample == 32 ? CFBase.CFRetain(CFNumber.kCFBooleanTrue) : CFBase.CFRetain(CFNumber.kCFBooleanFalse));
			}

			// The color matrix is set only when the stream has one.
			ColorMatrix colorSpace = videoStream.getColorMatrix();
			if (colorSpace != null) {
				propMap.put(CFBase.CFRetain(VTCompressionProperties.kVTCompressionPropertyKey_YCbCrMatrix), CFBase.CFRetain(CMFormatDescription.toYCbCrMatrix(colorSpace)));
			}

			// Transfer function and primaries are set only when the stream's value maps to a
			// VideoToolbox constant; a null mapping leaves the property out.
			TransferFunction iccProfile = videoStream.getTransferFunction();
			if (iccProfile != null) {
				CFStringRef iccType = CMFormatDescription.toTransferFunction(iccProfile);
				if (iccType != null) {
					propMap.put(CFBase.CFRetain(VTCompressionProperties.kVTCompressionPropertyKey_TransferFunction), CFBase.CFRetain(iccType));
				}
			}
			
			CFStringRef fieldType = CMFormatDescription.toColorPrimaries(videoStream.getColorPrimaries());
			if (fieldType != null) {
				propMap.put(CFBase.CFRetain(VTCompressionProperties.kVTCompressionPropertyKey_ColorPrimaries), CFBase.CFRetain(fieldType));
			}

			// All collected entries are applied to the session in a single call.
			allProperties = CFDictionary.create(propMap);
			VTSession.VTSessionSetProperties(___compressionSession, allProperties);
		} finally {
			STDLib.free(SupportedPropertyDictionary);
			CFBase.safeRelease(supportedProperties);
			CFBase.releaseAll(propMap);
			CFBase.safeRelease(allProperties);
		}

		///////////STREAM

		VideoStreamBuilder so = new VideoStreamBuilder();
		// The output stream starts as a copy of the input. A configured time scale takes
		// precedence over the input's, and the codec type is replaced.
		so.copyFrom(videoStream);
		so.timeScale(encoderConfig.timeScale().getOr(videoStream.getTimeScale()));
		so.codecType(codec.getCodecType());
		Profile profile = encoderConfig().get().profile().get();
		// ProRes profiles also set the pixel format from their format code and a codec name
		// prefixed with "Apple ".
		if (profile instanceof ArriProperty) {
			so.pixelFormat(PixelFormat.of(((ArriProperty)profile).getFormatCode()));
			so.attribute(CodecName.class, CodecName.of("Apple " + profile.getName()));
		}
		
		outputStream = so.build();
		return CodecSetup.of(outputStream, StreamMode.APPLY, LatencyMode.DELAY);
	}
	
	private VTCompressionSessionRef createCompressionSession(VideoStream videoStream) {
		___outputCallback = createOutputCallback();
		CodecType codecType = encoderConfig().get().codec().get().getCodecType();
		// The VideoToolbox codec type depends on both the codec and the profile.
		CMVideoCodecType codec = CMVideoCodecType.fromCodec(codecType, encoderConfig().get().profile().get());

		// Hardware acceleration is requested except for interlaced H264, which is passed with the
		// flag false.
		CFBooleanRef compressionFlags = CodecType.H264.equals(codecType) && videoStream.getFieldOrder() != FieldOrder.PROGRESSIVE ?
				CFNumber.kCFBooleanFalse :
				CFNumber.kCFBooleanTrue;

		CFDictionaryRef supportedEncoders_Optional = 
				CFDictionary.create(Collections.singletonMap(VTCompressionProperties.kVTVideoEncoderSpecification_EnableHardwareAcceleratedVideoEncoder, compressionFlags));

		// Out-parameter for the new session. The slot is freed once the session reference is read,
		// and the encoder specification dictionary is released after creation.
		Pointer<VTCompressionSessionRef> p_session = STDLib.calloc(1, Library.POINTER_SIZE).asPointer(VTCompressionSessionRef.class);

		try {
			VTStatus.check(VTCompressionSession.VTCompressionSessionCreate_b(
					null, // Allocator 
					videoStream.getWidth(), // int32_t width, 
					videoStream.getHeight(), // int32_t height, 
					codec, // CMVideoCodecType codec, 
					supportedEncoders_Optional, // CFDictionaryRef encoderSpecification, 
					null, // CFDictionaryRef sourceImageBufferAttributes, 
					null, // CFAllocatorRef compressedDataAllocator 
					___outputCallback, // VTCompressionOutputCallback outputCallback, 
					p_session // VTCompressionSessionRef* compressionSessionOut 
					));
		
			return p_session.get();
		} finally {
			STDLib.free(p_session);
			CFBase.safeRelease(supportedEncoders_Optional);
		}
	}

	private Block<VTCompressionOutputCallback> createOutputCallback() {
		return Block.heapBlock((VTCompressionOutputCallback) (outputCallbackRefCon, status, infoFlags, sampleBuffer) -> {
			// A non-zero status is only logged; a delivered sample is still queued.
			if (status != 0) {
				logger.error("Error in VTEncoder output callback: {} (See VTErrors.h for description)", status);
			}
			
			// A null sample is simply skipped.
			if (sampleBuffer == null)
				return;
			
			// The callback does not own the sample, so it is retained before queuing.
			// pollOutputBuffer or dispose releases that reference.
			sampleQueue.add(CFBase.CFRetain(sampleBuffer));
		});
	}

	@Override
	public Buffer encode(Buffer frame) {
		// A null frame marks end of stream. The first such call asks the session to complete all
		// pending frames. Each call returns at most one queued buffer, so callers drain by calling
		// until null.
		if (frame == null) {
			if (!endOfStreamSent) {
				VTCompressionSession.VTCompressionSessionCompleteFrames(___compressionSession, CMTimeHeader.kCMTimeInvalid);
			}
			endOfStreamSent = true;
			Buffer pendingBuffer = pollOutputBuffer();
			if (pendingBuffer != null && logger.isDebugEnabled()) {
				logger.debug("Returning pending buffer after eom, dts: {}", pendingBuffer.getAttribute(TimingInfo.class).getDts());
			}
			return pendingBuffer;
		}
		
		// Frame times are converted to CMTime values, which are freed together with the pixel
		// buffer once the frame is submitted.
		FrameTimes timing = frame.getAttribute(FrameTimes.class);
		CMTime inPTS = CMTime.createFrom(timing.getPts());
		CMTime inDTS = CMTime.createFrom(timing.getDts());
		
		CVPixelBufferRef pixelBuffer = CVPixelBuffer.fromBuffer(frame);
		try {
			VTStatus.check(VTCompressionSession.VTCompressionSessionEncodeFrame(
					___compressionSession, // VTCompressionSessionRef session 
					pixelBuffer.toCVImageBuffer(), // CVImageBufferRef imageBuffer, 
					inPTS, // CMTime presentationTimeStamp, 
					inDTS, // CMTime decodeTimeStamp, 
					null, // CFDictionaryRef frameProperties, 
					null, // void* sourceFrameRefCon, 
					null // VTEncodeInfoFlags* infoFlagsOut
				));
		} finally {
			CFBase.safeRelease(pixelBuffer);
			CMTime.safeFreeCMTime(inPTS);
			CMTime.safeFreeCMTime(inDTS);
		}
		
		// Returns null while output is held back or nothing is finished yet, so a returned buffer
		// may belong to an earlier frame.
		return pollOutputBuffer();
	}
	
	@Override
	public String toString() {
		return MoreObjects.toStringHelper(this)
				.add("encoderConfig", encoderConfig().get())
				.toString();
	}

	@Override
	public void dispose() {
		// The session is invalidated before its reference is released.
		if (___compressionSession != null) {
			VTCompressionSession.VTCompressionSessionInvalidate(___compressionSession);
			
			CFBase.CFRelease(___compressionSession);
		}
		// Samples still queued hold the reference taken in the output callback.
		sampleQueue.forEach(CFBase::CFRelease);
	}

	/**
	 * Filled by the output callback and drained by pollOutputBuffer; a blocking queue is used
	 * because the session may call the callback on its own thread.
	 */
	private BlockingQueue<CMSampleBufferRef> sampleQueue = new LinkedBlockingQueue<>();

	private Buffer pollOutputBuffer() {
		// While reordering, output waits until five samples are queued or the stream has ended, so
		// the shift is computed from several frames. With four queued samples every call returns
		// null. Once five are queued, the shift is computed and the oldest sample is returned.
		if (reorderFrames && dtsShift == null && sampleQueue.size() < 5 && !endOfStreamSent)
			return null;
		if (reorderFrames && dtsShift == null) {
			dtsShift = computeDtsShift();
		}
		// One sample per call, oldest first.
		CMSampleBufferRef sample = sampleQueue.poll();
		if (sample == null)
			return null;
		try {
			BlockBufferBuilder buffer = new BlockBufferBuilder()
				.data(CMSampleBuffer.CMSampleBufferGetDataBuffer(sample));
			SampleTimingBuilder timing = new SampleTimingBuilder().fromSampleBuffer(sample);
			// Reordered streams get their dts lowered by the shift; others get a missing dts
			// replaced by the pts. All three times are then rescaled to the output stream's time
			// scale.
			if (reorderFrames) {
				timing.setDts(timing.getDts().minus(dtsShift));
			} else if (timing.getDts() == MediaValue.INVALID) {
				timing.setDts(timing.getPts());
			}
			timing.setDts(timing.getDts().rescale(outputStream.getTimeScale()));
			timing.setPts(timing.getPts().rescale(outputStream.getTimeScale()));
			timing.setDuration(timing.getDuration().rescale(outputStream.getTimeScale()));
			buffer.attribute(TimingInfo.class, timing.build());
			buffer.attribute(MediaStream.class, outputStream);
			return buffer.build();
		} finally {
			// Releases the reference taken in the output callback.
			CFBase.safeRelease(sample);
		}
	}

	/**
	 * Returns the largest of zero, every queued sample's dts minus pts, and the gap between the
	 * first two decode timestamps. For example, dts 0, 1, 2, 3, 4 with pts 0, 3, 1, 2, 5 has no
	 * positive dts minus pts and a gap of 1. The shift is therefore 1, and those dts become -1, 0,
	 * 1, 2, 3 before rescaling. With fewer than two samples there is no gap, and an empty queue
	 * gives zero.
	 */
	private MediaValue computeDtsShift() {
		MediaValue total = MediaValue.ZERO;
		MediaValue firstDeltaTerm = null;
		MediaValue lastTerm = null;
		for (CMSampleBufferRef sample : sampleQueue) {
			MediaValue dts = CMSampleBuffer.CMSampleBufferGetDecodeTimeStamp(sample).toTimeValue();
			MediaValue pts = CMSampleBuffer.CMSampleBufferGetPresentationTimeStamp(sample).toTimeValue();
			
			total = MediaValue.max(total, MediaValue.max(MediaValue.ZERO, dts.minus(pts)));
			if (firstDeltaTerm == null) {
				firstDeltaTerm = dts;
			} else if (lastTerm == null) {
				lastTerm = dts.minus(firstDeltaTerm);
			}
		}
		if (lastTerm == null)
			return total;
		total = MediaValue.max(total, lastTerm);
		if (logger.isDebugEnabled()) {
			// The logged factor is the shift divided by the first gap; "Large" marks a shift above
			// that gap.
			double factor = total.value() / lastTerm.value();
			logger.debug(
					(total.isGreaterThan(lastTerm) ? "Large " : "") + "dtsShift({}, factor {}), fps({}), stream [{}]",
					total,
					factor,
					outputStream.getFrameRate(),
					outputStream.getLabel()
				);
		}
		return total;
	}

	/**
	 * Maps a profile and level to the VideoToolbox profile-level constant. H264 needs an H264Level
	 * and accepts only the listed levels per profile: HIGH with L4_1 gives High 4.1, while
	 * BASELINE with L5 throws. EXTENDED is always rejected. HEVC ignores the level and accepts
	 * MAIN and MAIN_10 at auto level. Every other combination, including an H264 profile with a
	 * null level, throws IllegalArgumentException.
	 */
	private CFStringRef profileLevelKey(Profile profile, Level level) {
		if (profile instanceof H264Profile && level instanceof H264Level) {
			H264Level lvl = (H264Level)level;
			if (profile.equals(H264Profile.BASELINE)) {
				switch (lvl) {
					case L3:
						return VTCompressionProperties.kVTProfileLevel_H264_Baseline_3_0;
					case L3_1:
						return VTCompressionProperties.kVTProfileLevel_H264_Baseline_3_1;
					case L4_1:
						return VTCompressionProperties.kVTProfileLevel_H264_Baseline_4_1;
					default:
						throw new IllegalArgumentException(String.format("Level %s not supported for profile %s", level, profile));
				}
			} else if (profile.equals(H264Profile.MAIN)) {
				switch (lvl) {
					case L3:
						return VTCompressionProperties.kVTProfileLevel_H264_Main_3_0;
					case L3_1:
						return VTCompressionProperties.kVTProfileLevel_H264_Main_3_1;
					case L4_1:
						return VTCompressionProperties.kVTProfileLevel_H264_Main_4_1;
					case L3_2:
						return VTCompressionProperties.kVTProfileLevel_H264_Main_3_2;
					default:
						throw new IllegalArgumentException(String.format("Level %s not supported for profile %s", level, profile));
				}
			} else if (profile.equals(H264Profile.EXTENDED)) {
				throw new IllegalArgumentException("profile not supported " + profile);
			} else if (profile.equals(H264Profile.HIGH)) {
				switch (lvl) {
					case L3:
						return VTCompressionProperties.kVTProfileLevel_H264_High_3_0;
					case L3_1:
						return VTCompressionProperties.kVTProfileLevel_H264_High_3_1;
					case L4_1:
						return VTCompressionProperties.kVTProfileLevel_H264_High_4_1;
					case L3_2:
						return VTCompressionProperties.kVTProfileLevel_H264_High_3_2;
					case L4:
						return VTCompressionProperties.kVTProfileLevel_H264_High_4_0;
					case L4_2:
						return VTCompressionProperties.kVTProfileLevel_H264_High_4_2;
					case L5:
						return VTCompressionProperties.kVTProfileLevel_H264_High_5_0;
					case L5_1:
						return VTCompressionProperties.kVTProfileLevel_H264_High_5_1;
					case L5_2:
						return VTCompressionProperties.kVTProfileLevel_H264_High_5_2;
					default:
						throw new IllegalArgumentException(String.format("Level %s not supported for profile %s", level, profile));
				}
			}
		} else if (profile instanceof HevcProfile) {
			if (profile.equals(HevcProfile.MAIN)) {
				return VTCompressionProperties.kVTProfileLevel_HEVC_Main_AutoLevel;
			} else if (profile.equals(HevcProfile.MAIN_10)) {
				return VTCompressionProperties.kVTProfileLevel_HEVC_Main10_AutoLevel;
			}
		}

		throw new IllegalArgumentException("profile/level not supported: " + profile + "/" + level);
	}
}
