/*
 * Encodes video frames with a VideoToolbox compression session and turns the compressed sample
 * buffers back into media buffers whose timing is rescaled to the output track. configure must run
 * first: it builds the session through createSession, sets compression properties chosen from the
 * encoder config and the input track, and derives the output track. process submits each frame to
 * the session, whose output callback appends retained sample buffers to a shared queue that
 * nextOutput drains one buffer per call. A null frame flushes the session and marks end of stream,
 * after which further null calls drain what is left. For H.264 and HEVC output is held back until
 * five buffers are pending, so that one decode-time shift can be computed from them.
 */
package de.lanteno.media.av.pipeline;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;

import de.lanteno.apple.frameworks.jni.corefoundation.CFBase;
import de.lanteno.apple.frameworks.jni.corefoundation.CFDictionary;
import de.lanteno.apple.frameworks.jni.corefoundation.CFNumber;
import de.lanteno.apple.frameworks.jni.corefoundation.CFString;
import de.lanteno.apple.frameworks.jni.coremedia.CMFormatDescription;
import de.lanteno.apple.frameworks.jni.coremedia.CMSampleBuffer;
import de.lanteno.apple.frameworks.jni.coremedia.CMTimeHeader;
import de.lanteno.apple.frameworks.jni.coremedia.CMVideoFrameBuilder;
import de.lanteno.apple.frameworks.jni.coremedia.CMVideoTimingBuilder;
import de.lanteno.apple.frameworks.jni.corevideo.CVPixelBuffer;
import de.lanteno.apple.frameworks.jni.videotoolbox.VTCompressionProperties;
import de.lanteno.apple.frameworks.jni.videotoolbox.VTCompressionSession;
import de.lanteno.apple.frameworks.jni.videotoolbox.VTSession;
import de.lanteno.apple.frameworks.videotoolbox.VideoToolboxErrorCode;
import de.lanteno.jni.Block;
import de.lanteno.jni.Library;
import de.lanteno.jni.Pointer;
import de.lanteno.jni.STDLib;
import de.lanteno.media.av.AppleCodecs;
import de.lanteno.media.av.ColorMatrix;
import de.lanteno.media.av.ColorSpace;
import de.lanteno.media.av.FourCC;
import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.av.Labeled;
import de.lanteno.media.av.Profile;
import de.lanteno.media.av.ScanType;
import de.lanteno.media.av.VideoCodec;
import de.lanteno.media.av.VideoEncoder;
import de.lanteno.media.av.codec.H264Level;
import de.lanteno.media.av.codec.H264Profile;
import de.lanteno.media.av.filter.EncoderConfigFilter;
import de.lanteno.media.av.filter.FrameFilter;
import de.lanteno.media.av.codec2.VideoProfile;
import de.lanteno.media.av.prores.ProResProfile;
import de.lanteno.media.av.stream.Source;
import de.lanteno.media.av.stream.Track;
import de.lanteno.media.av.stream.VideoFrame;
import de.lanteno.media.av.stream.VideoTrack;
import de.lanteno.media.av.builder.VideoStreamBuilder;
import de.lanteno.media.av.metadata2.Name;
import de.lanteno.media.av.time.RationalTime;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A frame filter driven by its encoder config, which supplies codec, bitrate, profile, level,
 * depth and timebase; output can lag input by several frames.
 */
public class VideoToolboxEncoder extends EncoderConfigFilter {

    /**
     * Created in configure and invalidated and released in dispose.
     */
    private VTCompressionSession.VTCompressionSessionRef session;
    /**
     * Created by createSession and handed to VTCompressionSessionCreate_b as the session's output
     * handler.
     */
    private Block<VTCompressionSession.VTCompressionOutputCallback> outputCallback;
    /**
     * A thread-safe queue, so the callback can add while nextOutput polls; each entry holds one
     * retain, given back when it is polled or in dispose.
     */
    private BlockingQueue<CMSampleBuffer.CMSampleBufferRef> pendingBuffers = new LinkedBlockingQueue<>();
    private VideoTrack stream;
    /**
     * Set to true only for the H.264 and HEVC codecs; it turns on delayed output and the DTS shift
     * in nextOutput.
     */
    private boolean profileSpecified = false;
    /**
     * Stays null until nextOutput computes it once, then is reused for every later buffer.
     */
    private RationalTime dtsShift;
    /**
     * Set by the first null frame given to process; it lets nextOutput emit with fewer than five
     * buffers pending.
     */
    private boolean endOfStream;
    private Logger logger = LoggerFactory.getLogger(getClass());

    @Override
    public FrameFilter.Decision configure(Track inStream) {
        Preconditions.checkNotNull(inStream, "no inStream");
        // The cast assumes a video track; any other track type fails with a ClassCastException.
        VideoTrack videoTrack = (VideoTrack)inStream;
        EncoderConfig encoderConfig = getEncoderConfig().getValue();
        Preconditions.checkNotNull(encoderConfig, "no configuration specified");

        VideoEncoder codec = encoderConfig.getCodec().getValue();
        Preconditions.checkNotNull(codec, "no codec specified");

        // The session must exist first, because its supported-property dictionary decides whether
        // the field settings below are added.
        session = createSession(videoTrack);

        // A zeroed slot one pointer wide receives the copied dictionary; it is freed in the
        // finally block whatever happens.
        Pointer pointer = STDLib.calloc(1L, Library.pointerSize).asPointer(CFDictionary.CFDictionaryRef.class);
        CFDictionary.CFDictionaryRef supportedRef = null;
        // Every key and value put here is retained, and releaseAll in the finally block returns
        // those references once the properties have been set.
        Map dict = new LinkedHashMap<>();
        CFDictionary.CFDictionaryRef dictionaryRef = null;
        try {
            VideoToolboxErrorCode.checkStatus(VTSession.VTSessionCopySupportedPropertyDictionary(session, pointer));
            supportedRef = (CFDictionary.CFDictionaryRef) pointer.get();

            // Field properties are added only if the session lists FieldCount among its supported
            // keys; otherwise interlaced input gets no field settings.
            if (videoTrack.getScanType() != ScanType.PROGRESSIVE) {
                if(CFDictionary.CFDictionaryContainsKey(supportedRef, VTCompressionProperties.keyFieldCount)) {
                    dict.put(CFBase.retain(VTCompressionProperties.keyFieldCount), CFNumber.create(2));
                    // Any non-progressive scan type other than top-field-first is tagged
                    // bottom-field-first.
                    if (videoTrack.getScanType() == ScanType.INTERLACED_TOP_FIELD_FIRST) {
                        dict.put(CFBase.retain(VTCompressionProperties.keyFieldDetail),
                                CFBase.retain(CMFormatDescription.fieldDetailTopFieldFirst));
                    } else {
                        dict.put(CFBase.retain(VTCompressionProperties.keyFieldDetail),
                                CFBase.retain(CMFormatDescription.fieldDetailBottomFieldFirst));
                    }
                }
            }
            Double bitrate = encoderConfig.getBitrate().getValue();
            if(bitrate != null) {
                // The bitrate is truncated to an int, so 5000000.9 becomes 5000000.
                dict.put(CFBase.retain(VTCompressionProperties.keyAverageBitRate), CFNumber.create(bitrate.intValue()));
            }
            if(AppleCodecs.appleH264 == codec) {
                profileSpecified = true;
                Labeled level = encoderConfig.getLevel().getValue();
                Profile profile = encoderConfig.getProfile().getValue();
                // A profile/level key is set only when both are given; getProfileLevelKey throws
                // for pairs it cannot map.
                if(profile!=null && level != null) {
                    dict.put(CFBase.retain(VTCompressionProperties.keyProfileLevel),
                            CFBase.retain(getProfileLevelKey(profile, level)));
                }
                // Frame reordering lets decode order differ from presentation order, which
                // nextOutput offsets with dtsShift.
                dict.put(CFBase.retain(VTCompressionProperties.keyAllowFrameReordering),
                        profileSpecified ?
                                CFBase.retain(CFNumber.TRUE) : CFBase.retain(CFNumber.FALSE));
            } else if(AppleCodecs.appleHevc == codec) {
                profileSpecified = true;
                Profile profile = encoderConfig.getProfile().getValue();
                if(profile!=null) {
                    dict.put(CFBase.retain(VTCompressionProperties.keyProfileLevel),
                            CFBase.retain(getProfileLevelKey(profile, null)));
                }
                dict.put(CFBase.retain(VTCompressionProperties.keyAllowFrameReordering),
                        profileSpecified ?
                                CFBase.retain(CFNumber.TRUE) : CFBase.retain(CFNumber.FALSE));
            } else if(AppleCodecs.appleProRes.equals(codec)) {
                // A missing profile leaves the default depth at 24.
                ProResProfile proResProfile = (ProResProfile) encoderConfig.getProfile().getValue();
                // Traced: PRORES_4444 with no configured depth gives 32 and PreserveAlphaChannel
                // TRUE; another profile gives 24 and FALSE; a configured depth overrides both.
                int defaultDepth = ProResProfile.PRORES_4444.equals(proResProfile)
                        || ProResProfile.PRORES_4444_XQ.equals(proResProfile) ? 32 : 24;
                int depth = encoderConfig.getDepth().orDefault(defaultDepth);
                dict.put(CFBase.retain(VTCompressionProperties.keyDepth), CFNumber.create(depth));
                dict.put(CFString.create("kVTCodecPropertyKey_PreserveAlphaChannel"), depth == 32 ? CFBase.retain(CFNumber.TRUE) : CFBase.retain(CFNumber.FALSE));
            }
            ColorMatrix colorSpaceInfo = videoTrack.getColorSpaceInfo();
            if (colorSpaceInfo != null) {
                dict.put(CFBase.retain(VTCompressionProperties.keyYCbCrMatrix),
                        CFBase.retain(CMFormatDescription.toCFString(colorSpaceInfo)));
            }
            ColorSpace colorTransfer = videoTrack.getColorTransfer();
            if (colorTransfer != null) {
                CFString.CFStringRef cfString = CMFormatDescription.toCFString(colorTransfer);
                if (cfString != null) {
                    dict.put(CFBase.retain(VTCompressionProperties.keyTransferFunction), CFBase.retain(cfString));
                }
            }
            CFString.CFStringRef cfString = CMFormatDescription.toCFString(videoTrack.getColorPrimaries());
            if(cfString != null) {
                dict.put(CFBase.retain(VTCompressionProperties.keyColorPrimaries), CFBase.retain(cfString));
            }
            // All collected properties reach the session in a single call.
            dictionaryRef = CFDictionary.create(dict);
            VTSession.VTSessionSetProperties(session ,dictionaryRef);
        } finally {
            // The finally block releases the out slot, the supported dictionary, every retained
            // key and value, and the built dictionary, on success or failure.
            STDLib.release(pointer);
            CFBase.release(supportedRef);
            CFBase.releaseAll(dict);
            CFBase.release(dictionaryRef);
        }

        VideoStreamBuilder<VideoTrack> builder = new VideoStreamBuilder<>();
        builder.copyFrom(videoTrack);
        // The config timebase wins; otherwise the input track's timebase is kept.
        builder.setTimeBase(encoderConfig.getTimebase().orDefault(videoTrack.getTimeBase()));
        builder.setCodec(codec.getVideoCodec());
        Profile profile = getEncoderConfig().getValue().getProfile().getValue();
        // ProRes output gets its profile's FourCC and a name such as "Apple " followed by the
        // profile name.
        if(profile instanceof ProResProfile) {
            builder.setFourCC(FourCC.fromString(((ProResProfile) profile).getFourCC()));
            builder.putExtensionType(Name.class, Name.of("Apple " + profile.getName()));
        }

        stream = builder.build();
        // DELAY delivery matches process returning null until buffered output is ready.
        return FrameFilter.Decision.of(stream, FrameFilter.Action.APPLY, FrameFilter.Delivery.DELAY);
    }

    private VTCompressionSession.VTCompressionSessionRef createSession(VideoTrack inStream) {
        // The callback is built first because session creation needs it.
        outputCallback = createOutputCallback();

        VideoCodec videoCodec = getEncoderConfig().getValue().getCodec().getValue().getVideoCodec();
        // The codec type depends on the profile as well as the codec.
        CMFormatDescription.CMVideoCodecType cmVideoCodecType = CMFormatDescription.CMVideoCodecType.fromCodec(videoCodec,
                getEncoderConfig().getValue().getProfile().getValue());
        // hardware acceleration is disabled for interlaced H.264
        CFNumber.CFBooleanRef hwAccelProperty = VideoCodec.h264.equals(videoCodec) && inStream.getScanType() != ScanType.PROGRESSIVE ? CFNumber.FALSE : CFNumber.TRUE;
        // The encoder specification holds this single hardware-acceleration key.
        CFDictionary.CFDictionaryRef dictionary = CFDictionary.create(Collections.singletonMap(VTCompressionProperties.keyEnableHardwareAcceleratedVideoEncoder, hwAccelProperty));

        Pointer pointer = STDLib.calloc(1L, Library.pointerSize).asPointer(VTCompressionSession.VTCompressionSessionRef.class);
        try {
            // The session is sized from the input track, and its reference is written into the out
            // slot read below.
            VideoToolboxErrorCode.checkStatus(VTCompressionSession.VTCompressionSessionCreate_b(null,
                    inStream.getWidth(), inStream.getHeight(),
                    cmVideoCodecType,
                    dictionary,
                    null,
                    null,
                    outputCallback,
                    pointer));
            return (VTCompressionSession.VTCompressionSessionRef) pointer.get();
        } finally {
            STDLib.release(pointer);
            CFBase.release(dictionary);
        }
    }

    private Block<VTCompressionSession.VTCompressionOutputCallback> createOutputCallback() {
        return Block.heapBlock(
                (VTCompressionSession.VTCompressionOutputCallback) (outputCallbackRef, status, infoFlags, sampleBuffer) -> {

                    // A nonzero status is only logged; the callback then still checks and queues
                    // the buffer.
                    if (status != 0) {
                        logger.error("Error in VTEncoder output callback: {} (See VTErrors.h for description)", status);
                    }

                    // A null sample buffer carries nothing to queue.
                    if(sampleBuffer == null) {
                        return;
                    }

                    // The retain keeps the buffer alive after the callback returns; nextOutput or
                    // dispose releases it.
                    pendingBuffers.add(CFBase.retain(sampleBuffer));
                });
    }

    @Override
    public MediaBuffer process(MediaBuffer frame) {
        // A null frame means end of stream; the session is flushed only on the first one, and
        // callers keep passing null until null comes back.
        if(frame == null) {
            if(!endOfStream) {
                VTCompressionSession.VTCompressionSessionCompleteFrames(session, CMTimeHeader.INVALID);
            }
            endOfStream = true;
            MediaBuffer f =  nextOutput();
            if(f != null && logger.isDebugEnabled()) {
                logger.debug("Returning pending buffer after eom, dts: {}", f.getExtension(Source.class).getDts());
            }
            return f;
        }
        VideoFrame videoFrame = frame.getExtension(VideoFrame.class);

        // Native CMTime values are freed in the finally block together with the pixel buffer.
        CMTimeHeader.CMTime pts = CMTimeHeader.CMTime.createFrom(videoFrame.getPts());
        CMTimeHeader.CMTime duration = CMTimeHeader.CMTime.createFrom(videoFrame.getDts());
        CVPixelBuffer.CVPixelBufferRef pixelBuffer = CVPixelBuffer.fromFrame(frame);
        try {
            // The encoded result may arrive through the callback later, so the value returned is
            // whatever nextOutput yields now, often an earlier frame or null.
            VideoToolboxErrorCode.checkStatus(VTCompressionSession.VTCompressionSessionEncodeFrame(session,
                    pixelBuffer.toCVImageBuffer(),
                    pts,
                    duration,
                    null,
                    null,
                    null));
        } finally {
            CFBase.release(pixelBuffer);
            CMTimeHeader.CMTime.safeFreeCMTime(pts);
            CMTimeHeader.CMTime.safeFreeCMTime(duration);
        }

        // Returns the oldest pending buffer, or null while output is still being held back.
        return nextOutput();
    }

    @Override
    public void dispose() {
        if(session != null) {
            VTCompressionSession.VTCompressionSessionInvalidate(session);
            CFBase.release(session);
        }
        // Releases each buffer still queued, balancing the callback's retain.
        pendingBuffers.forEach(CFBase::release);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("encoderConfig", getEncoderConfig().getValue())
                .toString();
    }

    private MediaBuffer nextOutput() {
        // Traced: after three encoded frames nothing is returned; once five are pending, or at end
        // of stream with fewer, output begins.
        if (profileSpecified && dtsShift == null &&  pendingBuffers.size() < 5 && !endOfStream) {
            return null;
        }

        // The DTS shift is computed once from the buffers pending at that point
        if (profileSpecified && dtsShift == null) {
            // No buffer has been polled before this point, so the shift sees the first pending
            // buffers.
            dtsShift = computeDtsShift();
        }

        // Buffers come out in the order the callback queued them.
        CMSampleBuffer.CMSampleBufferRef buffer = pendingBuffers.poll();
        if(buffer == null) {
            return null;
        }
        try {
            CMVideoFrameBuilder frameBuilder = new CMVideoFrameBuilder()
                    .setDataBuffer(CMSampleBuffer.CMSampleBufferGetDataBuffer(buffer));
            CMVideoTimingBuilder timingBuilder = new CMVideoTimingBuilder().fromSampleBuffer(buffer);
            if(profileSpecified) {
                // Subtracting the shift moves every DTS back by the same amount so that decode
                // times do not run ahead of presentation times.
                timingBuilder.setDts(timingBuilder
                                .getDts()
                                .minus(dtsShift));
            } else if(timingBuilder.getDts() == RationalTime.INVALID) {
                timingBuilder.setDts(timingBuilder.getPts());
            }
            // DTS, PTS and duration are all rescaled to the output track's time base.
            timingBuilder.setDts(timingBuilder
                    .getDts()
                    .rescale(stream.getTimeBase()));
            timingBuilder.setPts(timingBuilder
                    .getPts()
                    .rescale(stream.getTimeBase()));
            timingBuilder.setDuration(timingBuilder.
                    getDuration()
                    .rescale(stream.getTimeBase()));
            frameBuilder.putExtension(Source.class, timingBuilder.build());
            frameBuilder.putExtension(Track.class, stream);
            return frameBuilder.build();
        } finally {
            // Released even if building the frame fails.
            CFBase.release(buffer);
        }

    }

    private RationalTime computeDtsShift() {
        RationalTime computedDtsShift = RationalTime.ZERO;
        RationalTime previousDtsStamp = null;
        RationalTime firstDts = null;
        for(CMSampleBuffer.CMSampleBufferRef cmSampleBufferRef : pendingBuffers) {
            CMTimeHeader.CMTime dtsCMTime = CMSampleBuffer.CMSampleBufferGetDecodeTimeStamp(cmSampleBufferRef);
            RationalTime dtsTimeValue = dtsCMTime.toTimeValue();

            CMTimeHeader.CMTime ptsCMTime = CMSampleBuffer.CMSampleBufferGetPresentationTimeStamp(cmSampleBufferRef);
            RationalTime ptsTimeValue = ptsCMTime.toTimeValue();
            // The shift grows to the largest amount by which any pending DTS exceeds its PTS,
            // never below zero.
            computedDtsShift = RationalTime.max(computedDtsShift, RationalTime.max(RationalTime.ZERO, dtsTimeValue.minus(ptsTimeValue)));
            // previousDtsStamp ends up as the gap between the first two DTS values, so the shift
            // is at least one such step.
            if(firstDts == null) {
                firstDts = dtsTimeValue;
            } else if(previousDtsStamp == null) {
                previousDtsStamp = dtsTimeValue.minus(firstDts);
            }
        }
        // Traced in units of 1/30: DTS 0,1,2,3,4 and PTS 0,3,1,2,5 give a largest DTS−PTS of 1 and
        // a gap of 1, so the shift is 1/30 and the shifted DTS −1,0,1,2,3 never exceed their PTS.
        if(previousDtsStamp != null) {
            computedDtsShift = RationalTime.max(computedDtsShift, previousDtsStamp);
        }
        if(logger.isDebugEnabled() && previousDtsStamp != null) {
            // previousDtsStamp is only computed when at least two buffers are pending
            double factor = computedDtsShift.toSeconds() / previousDtsStamp.toSeconds();
            // "Large" marks a shift bigger than the first DTS gap; the factor is their ratio.
            logger.debug((computedDtsShift.isAfter(previousDtsStamp)?"Large ":"") + "dtsShift({}, factor {}), fps({}), stream [{}]",
                    computedDtsShift, factor, stream.getFrameRate(), stream.getUri());
        }
        return computedDtsShift;
    }

    private CFString.CFStringRef getProfileLevelKey(Profile profile, Labeled level) {

        // H.264 needs both a typed profile and a typed level; each profile maps only the levels
        // listed, and any other level throws.
        if(profile instanceof H264Profile && level instanceof H264Level) {
            H264Level l = (H264Level) level;
            if (profile.equals(H264Profile.baseline)) {
                switch(l) {
                    // Baseline supports levels 3, 3.1 and 4.1.
                    case L3: return VTCompressionProperties.profileH264Baseline30;
                    case L3_1: return VTCompressionProperties.profileH264Baseline31;
                    case L4_1: return VTCompressionProperties.profileH264Baseline41;
                    default: throw new IllegalArgumentException(String.format("Level %s not supported for profile %s", level, profile));
                }
            } else if (profile.equals(H264Profile.main)) {
                switch(l) {
                    // Main adds level 3.2 to the baseline set.
                    case L3: return VTCompressionProperties.profileH264Main30;
                    case L3_1: return VTCompressionProperties.profileH264Main31;
                    case L4_1: return VTCompressionProperties.profileH264Main41;
                    case L3_2: return VTCompressionProperties.profileH264Main32;
                    default: throw new IllegalArgumentException(String.format("Level %s not supported for profile %s", level, profile));
                }
            } else if (profile.equals(H264Profile.extended)) {
                // Extended is always rejected.
                throw new IllegalArgumentException("profile not supported " + profile);
            } else if (profile.equals(H264Profile.high)) {
                switch(l) {
                    // High adds 4, 4.2, 5, 5.1 and 5.2 to the main set.
                    case L3: return VTCompressionProperties.profileH264High30;
                    case L3_1: return VTCompressionProperties.profileH264High31;
                    case L4_1: return VTCompressionProperties.profileH264High41;
                    case L3_2: return VTCompressionProperties.profileH264High32;
                    case L4: return VTCompressionProperties.profileH264High40;
                    case L4_2: return VTCompressionProperties.profileH264High42;
                    case L5: return VTCompressionProperties.profileH264High50;
                    case L5_1: return VTCompressionProperties.profileH264High51;
                    case L5_2: return VTCompressionProperties.profileH264High52;
                    default: throw new IllegalArgumentException(String.format("Level %s not supported for profile %s", level, profile));
                }
            }

        } else if (profile instanceof VideoProfile) {
            // level is not used for auto-level profiles
            if (profile.equals(VideoProfile.MAIN_PROFILE)) {
                // HEVC maps only Main and Main10, each to its auto-level key.
                return VTCompressionProperties.hevcMainAutoLevel;

            } else if (profile.equals(VideoProfile.MAIN10_PROFILE)) {
                return VTCompressionProperties.hevcMain10AutoLevel;
            }
        }
        // Any other combination, including H.264 profiles not branched above, ends here.
        throw new IllegalArgumentException("profile/level not supported: " + profile +"/" + level);
    }

}
