/*
 * Encodes video frames with a VideoToolbox compression session. configure creates the session,
 * sets its properties from the encoder configuration and the input stream, and builds the output
 * stream, so it must run before process. process submits each frame, the session's callback queues
 * retained sample buffers in pendingBuffers, and pollOutput turns at most one per call into a
 * MediaBuffer timed in the output time base. A null input completes the session once and then
 * drains the queue; dispose invalidates the session and releases what is still queued.
 */
package de.lanteno.media.av.pipeline;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;

import com.google.common.base.MoreObjects;
import com.google.common.base.Stopwatch;

import de.lanteno.apple.frameworks.jni.corefoundation.CFBase;
import de.lanteno.apple.frameworks.jni.corefoundation.CFDictionary;
import de.lanteno.apple.frameworks.jni.corefoundation.CFDictionary.CFDictionaryRef;
import de.lanteno.apple.frameworks.jni.corefoundation.CFNumber;
import de.lanteno.apple.frameworks.jni.corefoundation.CFString;
import de.lanteno.apple.frameworks.jni.corefoundation.CFString.CFStringRef;
import de.lanteno.apple.frameworks.jni.coremedia.BlockBufferBuilder;
import de.lanteno.apple.frameworks.jni.coremedia.CMFormatDescription;
import de.lanteno.apple.frameworks.jni.coremedia.CMFormatDescription.CMVideoCodecType;
import de.lanteno.apple.frameworks.jni.coremedia.CMSampleBuffer;
import de.lanteno.apple.frameworks.jni.coremedia.CMSampleBuffer.CMSampleBufferRef;
import de.lanteno.apple.frameworks.jni.coremedia.CMTimeHeader;
import de.lanteno.apple.frameworks.jni.coremedia.CMTimeHeader.CMTime;
import de.lanteno.apple.frameworks.jni.coremedia.SampleBuilder;
import de.lanteno.apple.frameworks.jni.corevideo.CVPixelBuffer;
import de.lanteno.apple.frameworks.jni.corevideo.CVPixelBuffer.CVPixelBufferRef;
import de.lanteno.apple.frameworks.jni.videotoolbox.VTCompressionProperties;
import de.lanteno.apple.frameworks.jni.videotoolbox.VTCompressionSession;
import de.lanteno.apple.frameworks.jni.videotoolbox.VTCompressionSession.VTCompressionOutputCallback;
import de.lanteno.apple.frameworks.jni.videotoolbox.VTCompressionSession.VTCompressionSessionRef;
import de.lanteno.apple.frameworks.jni.videotoolbox.VTSession;
import de.lanteno.apple.frameworks.videotoolbox.VideoToolboxErrorCode;
import de.lanteno.jni.Block;
import de.lanteno.jni.Library;
import de.lanteno.jni.Pointer;
import de.lanteno.jni.STDLib;
import de.lanteno.media.av.AppleCodecs;
import de.lanteno.media.av.AppleVideoEncoder;
import de.lanteno.media.av.ColorMatrix;
import de.lanteno.media.av.ColorSpace;
import de.lanteno.media.av.ScanType;
import de.lanteno.media.av.FourCC;
import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.av.format.VideoCodecMapper;
import de.lanteno.media.av.MediaDescriptor;
import de.lanteno.media.av.NamedBase;
import de.lanteno.media.av.codedlevels.CodedProfile;
import de.lanteno.media.av.filter.EncoderConfigFilter;
import de.lanteno.media.av.filter.FrameFilter;
import de.lanteno.media.av.filter.StageResult;
import de.lanteno.media.av.prores.ProResProfile;
import de.lanteno.media.av.streams.FrameParameters;
import de.lanteno.media.av.streams.Sample;
import de.lanteno.media.av.streams.Stream2;
import de.lanteno.media.av.streams.VideoStream;
import de.lanteno.media.av.container.impl.VideoStreamBuilder;
import de.lanteno.media.av.stream.properties.EncoderInfo;
import de.lanteno.media.av.time.TimeValue;
import de.lanteno.media.av.videolevels.MacroblockLevel;
import de.lanteno.media.av.videolevels.StreamProfile;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VideoToolboxEncoder extends EncoderConfigFilter {
	
	private VTCompressionSessionRef session;
	private Block<VTCompressionOutputCallback> outputCallback;
	/**
	 * Written from the session's output callback and read by pollOutput; each entry carries one
	 * retain, released by pollOutput or dispose.
	 */
	private BlockingQueue<CMSampleBufferRef> pendingBuffers = new LinkedBlockingQueue<>();
	private VideoStream outputStream;
	
	// set when the encoder may reorder frames. Output buffers are then held 
	// back until the frame duration is known, and their decode timestamps 
	// are shifted by it.
	private boolean reorderEnabled = false;
	/**
	 * First input PTS in the output time base; set only in reorder mode and used to derive
	 * frameDuration.
	 */
	private TimeValue firstTimestamp;
	// difference between the second and the first input timestamp, 
	// only known once the second input buffer arrived. 
	private TimeValue frameDuration;
	/**
	 * Set on the first null input so that VTCompressionSessionCompleteFrames runs only once; later
	 * null inputs just drain the queue.
	 */
	private boolean flushed;
	private Logger logger = LoggerFactory.getLogger(getClass());
	
    @Override
    public StageResult configure(Stream2 inStream) {

		// Fails with NullPointerException when the stream, configuration or codec is missing, and
		// with ClassCastException when the stream is not a VideoStream or the codec not an
		// AppleVideoEncoder.
		checkNotNull(inStream, "no inStream");
		VideoStream in = (VideoStream) inStream;
		EncoderConfig encoderConfig = getEncoderConfig().getValue();
		
		checkNotNull(encoderConfig, "no configuration specified");
		AppleVideoEncoder encoder = (AppleVideoEncoder) encoderConfig.getCodec().getValue(); 
		checkNotNull(encoder, "no codec specified");
		
		// The session comes first because the supported-property query below needs it.
		session = createSession(in);
		
		// One zeroed pointer-sized slot receives the copied dictionary of supported properties; it
		// is freed in finally.
		Pointer propPtr = STDLib.calloc(1L, Library.pointerSize).asPointer(CFDictionaryRef.class);
		CFDictionaryRef supported = null;
		Map map = new LinkedHashMap<>();
		CFDictionaryRef dict = null;
	
		try {
			
			VideoToolboxErrorCode.checkStatus(VTSession.VTSessionCopySupportedPropertyDictionary(session, propPtr));
			supported = (CFDictionaryRef) propPtr.get();

			// Field settings are applied only for non-progressive input and only if the session
			// lists fieldCount; any scan type other than top-field-first is marked bottom-first.
			if (in.getScanType() != ScanType.PROGRESSIVE) {
				
				if (CFDictionary.CFDictionaryContainsKey(supported, VTCompressionProperties.fieldCount)) {
					// Each key and value put into the map is either retained or newly created, and
					// the whole map goes to CFBase.releaseAll in finally.
					map.put((CFStringRef) CFBase.retain(VTCompressionProperties.fieldCount), CFNumber.create(Integer.valueOf(2)));	
					if (in.getScanType() == ScanType.INTERLACED_TOP_FIELD_FIRST) {
						map.put((CFStringRef) CFBase.retain(VTCompressionProperties.fieldDetail),	CFBase.retain(CMFormatDescription.fieldDetailTopFirst));
					} else {
						map.put((CFStringRef) CFBase.retain(VTCompressionProperties.fieldDetail),	CFBase.retain(CMFormatDescription.fieldDetailBottomFirst));
					}
				}
			}
			
			// The bitrate is truncated to an int, e.g. 2500000.7 becomes 2500000, and is left
			// unset when not configured.
			Double bitRate = encoderConfig.getBitrate().getValue();
			if (bitRate != null) {
				map.put((CFStringRef) CFBase.retain(VTCompressionProperties.averageBitRate), 
						CFNumber.create(Integer.valueOf(bitRate.intValue()))); 
			}
			
			// H.264 requires a level (checkNotNull) that is a MacroblockLevel supporting the input
			// (checkState); the profile is optional and, if set, is combined with that level into
			// one profile-level key.
			if (AppleCodecs.h264Encoder == encoder) {
				reorderEnabled = true;
				MediaDescriptor level = encoderConfig.getLevel().getValue();
				checkNotNull(level);
				checkState(level instanceof MacroblockLevel && ((MacroblockLevel)level).supportsStream(in),
						"%s does not support video stream %s", level.getDescription(), in);
				NamedBase profile = encoderConfig.getProfile().getValue();
				if (profile != null) {
					map.put((CFStringRef) CFBase.retain(VTCompressionProperties.profileLevel), 
							CFBase.retain(selectProfileLevelKey(profile, level)));
				}
				
				// Reordering was switched on just above, so the session is told to allow it and
				// pollOutput delays and shifts output to match.
				map.put((CFStringRef) CFBase.retain(VTCompressionProperties.allowFrameReordering), 
						reorderEnabled ? CFBase.retain(CFNumber.kCFBooleanTrue) : CFBase.retain(CFNumber.kCFBooleanFalse));
			} else if (AppleCodecs.hevcEncoder == encoder) {
				reorderEnabled = true;
				NamedBase profile = encoderConfig.getProfile().getValue();
				if (profile != null) {
					map.put((CFStringRef) CFBase.retain(VTCompressionProperties.profileLevel), 
							CFBase.retain(selectProfileLevelKey(profile, null)));
				}
				
				map.put((CFStringRef) CFBase.retain(VTCompressionProperties.allowFrameReordering), 
						reorderEnabled ? CFBase.retain(CFNumber.kCFBooleanTrue) : CFBase.retain(CFNumber.kCFBooleanFalse));
				
			} else if (AppleCodecs.proResEncoder.equals(encoder)) {
				// With no profile set, neither equals matches and the default depth is 24.
				ProResProfile profile = (ProResProfile) encoderConfig.getProfile().getValue();
				
				// defaults to 32 bit for the profiles carrying an alpha channel, 24 bit otherwise. 
				int depth = encoderConfig.getDepth().valueOrDefault(Integer.valueOf(
						(ProResProfile.PRORES_4444.equals(profile)|| ProResProfile.PRORES_4444_XQ.equals(profile)) ? 32 : 24));
				map.put((CFStringRef) CFBase.retain(VTCompressionProperties.depth), 
						CFNumber.create(Integer.valueOf(depth)));

				// Alpha is kept only at depth 32, whether configured or defaulted; every other
				// depth turns it off.
				if (depth == 32) {
					map.put(CFString.create("kVTCodecPropertyKey_PreserveAlphaChannel"), 
							CFBase.retain(CFNumber.kCFBooleanTrue));
				} else {
					map.put(CFString.create("kVTCodecPropertyKey_PreserveAlphaChannel"), 
							CFBase.retain(CFNumber.kCFBooleanFalse));
				}
			}
            
            // color space mapping
            ColorMatrix mat = in.getColorMatrix();
            // Color properties come from the input stream; transfer and primaries are set only
            // when a matching Core Media key exists.
            if (mat != null) {
                map.put((CFStringRef) CFBase.retain(VTCompressionProperties.yCbCrMatrix), CFBase.retain(CMFormatDescription.matrixKey(mat)));
            }

            ColorSpace transfer = in.getColorTransfer();
            if (transfer != null) {
                CFStringRef ref = CMFormatDescription.transferFunctionKey(transfer);
                if (ref != null) {
                    map.put((CFStringRef) CFBase.retain(VTCompressionProperties.transferFunction), CFBase.retain(ref));
                }
            }

            CFStringRef primariesRef = CMFormatDescription.colorPrimariesKey(in.getColorPrimaries());
            if (primariesRef != null) {
                map.put((CFStringRef) CFBase.retain(VTCompressionProperties.colorPrimaries), CFBase.retain(primariesRef));
            }
			
			// All collected properties are applied in a single VTSessionSetProperties call.
			dict = CFDictionary.create(map);
			VTSession.VTSessionSetProperties(session, dict);
			
		} finally {
			// Releases every Core Foundation object made above, also when a check or call throws.
			STDLib.free(propPtr);
			CFBase.release(supported);
			CFBase.releaseAll(map);
			CFBase.release(dict);
		}
	
		// The output stream copies the input description and replaces the time base (configured
		// value, else the input's) and the codec.
		VideoStreamBuilder builder = new VideoStreamBuilder();
		builder.fromVideoStream(in);
		builder.setTimeBase(encoderConfig.getTimebase().valueOrDefault(in.getTimeBase()));
		builder.setCodec(encoder.getCodec());
		NamedBase profileLevel = getEncoderConfig().getValue().getProfile().getValue();
		// Only ProRes profiles add a FourCC and an EncoderInfo, whose text is Apple followed by
		// the profile name.
		if (profileLevel instanceof ProResProfile) {
			builder.setFourCC(FourCC.of(((ProResProfile) profileLevel).getFourCC()));
			builder.addExtensionType(EncoderInfo.class, EncoderInfo.parse("Apple " + profileLevel.getName()));
		}

		outputStream = builder.buildVideoStream();
				
		// DELAY delivery fits process returning null while frames are still in the session and
		// handing them out on later calls.
		return StageResult.of(outputStream, FrameFilter.Action.APPLY, FrameFilter.Delivery.DELAY);
	}

	private VTCompressionSessionRef createSession(VideoStream in) {
		
		// The callback is created first because the session takes it at creation; the codec type
		// depends on codec and profile together.
		outputCallback = createOutputCallback();
		
		CMVideoCodecType codecType = VideoCodecMapper.toCoreMediaCodec(
				((AppleVideoEncoder) getEncoderConfig().getValue().getCodec().getValue()).getCodec(), 
				(NamedBase) getEncoderConfig().getValue().getProfile().getValue());
		
		// The encoder specification asks for hardware-accelerated encoding.
		CFDictionaryRef dict = CFDictionary.create(
				Collections.singletonMap(VTCompressionProperties.enableHardwareAcceleratedVideoEncoder, 
						CFNumber.kCFBooleanTrue));
		Pointer ptr = STDLib.calloc(1L, Library.pointerSize)
				.asPointer(VTCompressionSessionRef.class);
		try {
			// The session is sized to the input frame, and its reference is read back from the
			// slot before the slot and the specification dictionary are freed.
			VideoToolboxErrorCode.checkStatus(VTCompressionSession.VTCompressionSessionCreate_b(
					null, 
					in.getWidth(),  
					in.getHeight(), 
					codecType, 
					dict, 
					null, 
					null, 
					outputCallback, 
					ptr));
			return (VTCompressionSessionRef) ptr.get();
		} finally {
			STDLib.free(ptr);
			CFBase.release(dict);
		}
	}
	
	private Block<VTCompressionOutputCallback> createOutputCallback() {
		// Runs for each encoded frame the session emits; a nonzero status is logged, but a
		// non-null sample buffer is still queued.
		return Block.heapBlock((VTCompressionOutputCallback) (refCon, status, infoFlags, sampleBuffer) -> {
			if (status != 0)
				logger.error("Error in VTEncoder output callback: {} (See VTErrors.h for description)", Integer.valueOf(status));

			if (sampleBuffer == null)
			    return;
			
			// The retain keeps the buffer alive after the callback returns; pollOutput or dispose
			// releases it.
			pendingBuffers.add(CFBase.retain(sampleBuffer));
		});
	}

	@Override
	public MediaBuffer process(MediaBuffer in) {
		
		// The stopwatch exists only with debug logging on; otherwise the debug calls that print it
		// log nothing.
		Stopwatch watch = null;
		if (logger.isDebugEnabled()) {
			watch = Stopwatch.createStarted();
		}
		CVPixelBufferRef pixelBufferRef;
		 // A null input marks the end: the first one completes all pending frames, then each call
		 // returns one queued buffer, or null once the queue is empty.
		 if (in == null) {
			if (!flushed) {
				logger.debug("completing session");
				VTCompressionSession.VTCompressionSessionCompleteFrames(session, CMTimeHeader.invalidTime);
				logger.debug("completing session took {}", watch);
			}
			flushed = true;
			
			MediaBuffer pending = pollOutput();
			logger.debug("polled pending buffer");
			return pending;
			
		} 

		FrameParameters metadata = in.getMetadata(FrameParameters.class);
		
		if (reorderEnabled) {
			// Example: with output time base 1/25000, PTS values 0 and 1000 give frameDuration
			// 1000. The duration is taken once, from the second input.
			if (firstTimestamp == null) {
				// first input timestamp, converted to the output time base
				firstTimestamp = metadata.getPts().convertTo(outputStream.getTimeBase());
			} else if (frameDuration == null) {
				frameDuration = metadata.getPts().convertTo(outputStream.getTimeBase()).minus(firstTimestamp);
			}
		}
		
		// Timestamps go to the session as CMTime values, freed together with the pixel buffer
		// reference right after the encode call.
		CMTime ptsCmTime = CMTime.createFrom(metadata.getPts());
		CMTime durationCmTime = CMTime.createFrom(metadata.getDuration());

		pixelBufferRef = CVPixelBuffer.fromBuffer(in);
		try {
			VTCompressionSession.VTCompressionSessionEncodeFrame(session, pixelBufferRef, ptsCmTime, durationCmTime, null, null, null);
		} finally {
			CFBase.release(pixelBufferRef);
			CMTime.safeFreeCMTime(ptsCmTime);
			CMTime.safeFreeCMTime(durationCmTime);
		}

		logger.debug("encoding buffer took {}", watch);
		// The returned buffer may belong to an earlier frame, or be null when nothing is ready
		// yet.
		return pollOutput();
	}

	@Override
	public void dispose() {
		
		if (session != null) {
			// The session is invalidated before its reference is released; buffers still queued
			// lose the retain taken in the callback.
			VTCompressionSession.VTCompressionSessionInvalidate(session);
			CFBase.release(session);
		}
		for (CMSampleBufferRef ref : pendingBuffers) {
			CFBase.release(ref);
		}
	}
	
	@Override
	public String toString() {
		return MoreObjects.toStringHelper(this)
				.add("encoderConfig", getEncoderConfig().getValue())
				.toString();
	}
	
	
	private MediaBuffer pollOutput() {
		
		// In reorder mode nothing is returned until frameDuration is known, that is after the
		// second input frame; a stream with fewer than two frames yields no output.
		if (reorderEnabled) {
			if (frameDuration == null) {
				return null;
			}
		}
		
		CMSampleBufferRef ref = pendingBuffers.poll();
		if (ref == null)
			return null;
		
		try {
			// The MediaBuffer wraps the sample's data buffer and carries Sample metadata with its
			// timestamps.
			BlockBufferBuilder bufferBuilder = new BlockBufferBuilder()
					.withDataBuffer(CMSampleBuffer.CMSampleBufferGetDataBuffer(ref));
			SampleBuilder sampleBuilder = new SampleBuilder()
					.fromSampleBuffer(ref);
			
			// With reordering, DTS moves back by one frame duration, e.g. DTS 2000 with
			// frameDuration 1000 becomes 1000; without it, an invalid DTS is replaced by the PTS.
			if (reorderEnabled) {
				sampleBuilder.setDts(sampleBuilder.getDts().minus(frameDuration));				
			} else if (sampleBuilder.getDts() == TimeValue.INVALID) {
				sampleBuilder.setDts(sampleBuilder.getPts());
			}


			// All three times end up in the output stream's time base, so downstream stages see
			// one unit.
			sampleBuilder.setDts(sampleBuilder.getDts().convertTo(outputStream.getTimeBase()));
			sampleBuilder.setPts(sampleBuilder.getPts().convertTo(outputStream.getTimeBase()));
			sampleBuilder.setDuration(sampleBuilder.getDuration().convertTo(outputStream.getTimeBase()));
			bufferBuilder.setMetadata(Sample.class, sampleBuilder.build());
			bufferBuilder.setMetadata(Stream2.class, outputStream);
			
			return bufferBuilder.build();
		} finally {
			// Releases the retain taken in the callback, whether building succeeded or threw.
			CFBase.release(ref);
		}
	}
	
	private CFStringRef selectProfileLevelKey(NamedBase profile, MediaDescriptor level) {
		// H.264 keys need a StreamProfile together with a MacroblockLevel, e.g. HIGH with L4_1
		// gives h264High41; Baseline maps three levels, Main four and High nine, and any other
		// level throws.
		if (profile instanceof StreamProfile && level instanceof MacroblockLevel) {
			
			MacroblockLevel lvl = (MacroblockLevel) level;
			if (profile.equals(StreamProfile.BASELINE)) {
				
				switch (lvl) {
				case L3:
					return VTCompressionProperties.h264Baseline30;
				case L3_1:
					return VTCompressionProperties.h264Baseline31;
				case L4_1:
					return VTCompressionProperties.h264Baseline41;
				default:
					throw new IllegalArgumentException(String.format("Level %s not supported for profile %s", level, profile));
				}
			}
			
			if (profile.equals(StreamProfile.MAIN)) {
				
				switch (lvl) {
				case L3:
					return VTCompressionProperties.h264Main30;
				case L3_1:
					return VTCompressionProperties.h264Main31;
				case L4_1:
					return VTCompressionProperties.h264Main41;
				case L3_2:
					return VTCompressionProperties.h264Main32;
				default:
					throw new IllegalArgumentException(String.format("Level %s not supported for profile %s", level, profile));
				}
			}
			
			// Extended, and any StreamProfile not matched below, ends in IllegalArgumentException.
			if (profile.equals(StreamProfile.EXTENDED)) {
				throw new IllegalArgumentException("profile not supported " + profile);
			}
			
			if (profile.equals(StreamProfile.HIGH)) {
				
				switch (lvl) {
				case L3:
					return VTCompressionProperties.h264High30;
				case L3_1:
					return VTCompressionProperties.h264High31;
				case L4_1:
					return VTCompressionProperties.h264High41;
				case L3_2:
					return VTCompressionProperties.h264High32;
				case L4:
					return VTCompressionProperties.h264High40;
				case L4_2:
					return VTCompressionProperties.h264High42;
				case L5:
					return VTCompressionProperties.h264High50;
				case L5_1:
					return VTCompressionProperties.h264High51;
				case L5_2:
					return VTCompressionProperties.h264High52;
				default:
					throw new IllegalArgumentException(String.format("Level %s not supported for profile %s", level, profile));
				}
			}
		} else if (profile instanceof CodedProfile){
			if (profile.equals(CodedProfile.MAIN)) {
				return VTCompressionProperties.hevcMainAutoLevel;
			} else if (profile.equals(CodedProfile.MAIN_10)) {
				return VTCompressionProperties.hevcMain10AutoLevel;
			}
		}
		
		// Also reached by a StreamProfile without a MacroblockLevel, as on the HEVC path.
		throw new IllegalArgumentException("profile/level not supported: "+profile+"/"+level);
	}
}
