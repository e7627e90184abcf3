/*
 * Encodes video frames with a VideoToolbox compression session behind the MappingElement
 * interface. apply configures the encoder for one input video track: it creates the session with
 * an output callback, sets field, bitrate, H.264 profile/level and color properties, and builds
 * the output track. produce then feeds each frame's pixel buffer to the session. The callback
 * wraps each compressed sample as a MediaBuffer, retimes it to the output track's timebase and
 * queues it. produce hands out at most one queued buffer per call, a null input flushes the
 * session, and dispose invalidates the session and releases queued buffers.
 */
package de.lanteno.media.av.pipeline;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;

import de.lanteno.apple.frameworks.jni.corefoundation.CFBase;
import de.lanteno.apple.frameworks.jni.corefoundation.CFDictionaryBuilder;
import de.lanteno.apple.frameworks.jni.corefoundation.CFDictionaryMap;
import de.lanteno.apple.frameworks.jni.corefoundation.CFDictionary.CFDictionaryRef;
import de.lanteno.apple.frameworks.jni.corefoundation.CFMutableDictionaryMap;
import de.lanteno.apple.frameworks.jni.corefoundation.CFNumber;
import de.lanteno.apple.frameworks.jni.corefoundation.CFNumber.CFNumberRef;
import de.lanteno.apple.frameworks.jni.corefoundation.CFString.CFStringRef;
import de.lanteno.apple.frameworks.jni.coremedia.CMFormatDescription;
import de.lanteno.apple.frameworks.jni.coremedia.CMFormatDescription.CMVideoCodecType;
import de.lanteno.apple.frameworks.jni.coremedia.CMMediaBufferBuilder;
import de.lanteno.apple.frameworks.jni.coremedia.CMSampleBuffer;
import de.lanteno.apple.frameworks.jni.coremedia.CMSampleBuilder;
import de.lanteno.apple.frameworks.jni.coremedia.CMTimeHeader;
import de.lanteno.apple.frameworks.jni.coremedia.CMTimeHeader.CMTime;
import de.lanteno.apple.frameworks.jni.corevideo.CVImageBuffer.CVImageBufferRef;
import de.lanteno.apple.frameworks.jni.corevideo.CVPixelBuffer;
import de.lanteno.apple.frameworks.jni.corevideo.CVPixelBuffer.CVPixelBufferRef;
import de.lanteno.apple.frameworks.jni.videotoolbox.VTCompressionProperties;
import de.lanteno.apple.frameworks.jni.videotoolbox.VTCompressionSession;
import de.lanteno.apple.frameworks.jni.videotoolbox.VTCompressionSession.VTCompressionOutputCallback;
import de.lanteno.apple.frameworks.jni.videotoolbox.VTCompressionSession.VTCompressionSessionRef;
import de.lanteno.apple.frameworks.jni.videotoolbox.VTSession;
import de.lanteno.jni.Block;
import de.lanteno.jni.IntPointer;
import de.lanteno.jni.Pointer;
import de.lanteno.jni.STDLib;
import de.lanteno.media.codec.AppleCodecs;
import de.lanteno.media.codec.ColorMatrix;
import de.lanteno.media.codec.ColorPrimaries;
import de.lanteno.media.codec.ColorSpace;
import de.lanteno.media.av.FourCC;
import de.lanteno.media.codec.MediaBuffer;
import de.lanteno.media.codec.NamedEntity;
import de.lanteno.media.codec.PixelFormat;
import de.lanteno.media.codec.ScanType;
import de.lanteno.media.codec.VideoToolboxEncoder;
import de.lanteno.media.av.audiomapping.FilterAction;
import de.lanteno.media.av.audiomapping.FilterResult;
import de.lanteno.media.av.audiomapping.MappingElement;
import de.lanteno.media.av.audiomapping.ProtocolType;
import de.lanteno.media.av.common.Timestamp2;
import de.lanteno.media.av.h264.H264Level;
import de.lanteno.media.av.h264.H264Profile;
import de.lanteno.media.av.g.builder.FrameContextBuilder;
import de.lanteno.media.av.prores.ProResProfile;
import de.lanteno.media.av.info.FrameParams;
import de.lanteno.media.av.info.MediaTrack;
import de.lanteno.media.av.info.Sample;
import de.lanteno.media.av.info.VideoTrack;
import de.lanteno.media.av.info.meta.NameTag;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VTEncoder extends MappingElement {

  /**
   * Set by apply and used by produce and dispose; null until apply runs.
   */
  private VTCompressionSessionRef    session;
  /**
   * Block created in createSession and passed to the session; the field keeps a Java reference to
   * it.
   */
  private Block<VTCompressionOutputCallback> outputCallback;
  /**
   * Filled by the output callback and drained by produce, one buffer per call; the queue is
   * thread-safe, so the two sides need no extra locking.
   */
  private BlockingQueue<MediaBuffer>         pendingBuffers = new LinkedBlockingQueue<>();

  private VideoTrack outStream;
  /**
   * Set only in the H.264 branch of apply; the callback then shifts each presentation time by the
   * sample's duration.
   */
  private boolean    interlaced =  false;
  /**
   * Makes the flush on null input happen once; later null inputs only poll the queue.
   */
  private boolean    completed;

  private Logger logger = LoggerFactory.getLogger(getClass());

  /**
   * Configures the session for one video track and returns the output track with the APPLY action
   * and the DELAY protocol. The input must be a VideoTrack, since the cast throws otherwise, and
   * the encoder config and its codec must be set.
   */
  @Override public FilterResult apply(MediaTrack inStream) {
    Preconditions.checkNotNull(inStream, "no inStream");
    VideoTrack videoTrack = (VideoTrack) inStream;
    EncoderConfig config = encoderConfig().get();
    Preconditions.checkNotNull(config, "no configuration specified");
    VideoToolboxEncoder codec = config.getCodec().get();
    Preconditions.checkNotNull(codec, "no codec specified");

    // The session must exist first, because the property query and VTSessionSetProperties below
    // act on it.
    session = createSession(videoTrack);

    // A zeroed pointer-sized cell that receives the supported-property dictionary.
    Pointer pd = STDLib.allocateZeroed(1L, Pointer.SIZEOF).asPointer(CFDictionaryRef.class).gc();
    VTSession.VTSessionCopySupportedPropertyDictionary(session, pd);

    // Only FieldCount is looked up in this copy; the other properties are set without a support
    // check.
    CFMutableDictionaryMap supportedKeys = CFMutableDictionaryMap.copyOf(CFDictionaryMap.wrap((CFDictionaryRef) pd.get(), true));
    CFDictionaryBuilder builder = new CFDictionaryBuilder();
    // Any non-progressive scan type requests two fields. The field order is top-first only for
    // INTERLACED_TOP_FIELD_FIRST, and bottom-first for every other non-progressive type.
    if (videoTrack.getScanType() != ScanType.PROGRESSIVE && supportedKeys.containsKey(VTCompressionProperties.FieldCount)) {
      CFNumberRef fieldCount = CFNumber.create(2);
      builder.put(VTCompressionProperties.FieldCount, fieldCount);
      if(videoTrack.getScanType() == ScanType.INTERLACED_TOP_FIELD_FIRST) {
        builder.put(VTCompressionProperties.FieldDetail, CMFormatDescription.kCMFormatDescriptionFieldDetail_TemporalTopFirst);
      } else {
        builder.put(VTCompressionProperties.FieldDetail, CMFormatDescription.kCMFormatDescriptionFieldDetail_TemporalBottomFirst);
      }
    }

    Double bitrate = config.getBitrate().get();
    if (bitrate != null) {
      // intValue truncates toward zero, so a configured 4999999.9 becomes 4999999, and values
      // above Integer.MAX_VALUE saturate at it.
      CFNumberRef avgBitRate = CFNumber.create(bitrate.intValue());
      builder.put(VTCompressionProperties.AverageBitRate, avgBitRate);
    }

    if (AppleCodecs.APPLE_H264 == config.getCodec().get()) {
      interlaced = true;
      H264Level level = config.getLevel().get();
      // Fails with the level name and track when the configured level cannot carry this track.
      Preconditions.checkState(level.supports(videoTrack), "%s does not support video stream %s", level.name(), videoTrack);
      NamedEntity profile = config.getProfile().get();
      if (profile != null && level != null) {
        builder.put(VTCompressionProperties.ProfileLevel, profileLevelKey(profile, level));
      }
      builder.put(VTCompressionProperties.AllowFrameReordering, interlaced ? CFNumber.CF_TRUE : CFNumber.CF_FALSE);
    }

    ColorMatrix cm = videoTrack.getColorMatrix();
    if (cm != null) {
      builder.put(VTCompressionProperties.YCbCrMatrix, CMFormatDescription.colorMatrixKey(cm));
    }
    ColorSpace cs = videoTrack.getChromaFormat();
    if (cs != null) {
      // When colorSpaceKey gives null for a chroma format, the property is left unset.
      CFStringRef cv = CMFormatDescription.colorSpaceKey(cs);
      if (cv != null) {
        builder.put(VTCompressionProperties.ChromaLocationTopField, cv);
      }
    }
    ColorPrimaries ap = videoTrack.getAspectRatio();
    if (ap != null) {
      builder.put(VTCompressionProperties.ColorPrimaries, CMFormatDescription.colorPrimariesKey(ap));
    }

    // All collected properties go to the session in a single call.
    VTSession.VTSessionSetProperties(session, builder.build().dict);

    FrameContextBuilder contextBuilder = new FrameContextBuilder();
    contextBuilder.setTrack(videoTrack);
    contextBuilder.setCodec(codec.getCodec());
    // V210 and Y416 inputs are described downstream as the planar formats YUV422P10LE and
    // YUVA444P16LE; other pixel formats set nothing here.
    if (videoTrack.getPixelFormat() == PixelFormat.V210) {
      contextBuilder.setPixelFormat(PixelFormat.YUV422P10LE);
    }
    if (videoTrack.getPixelFormat() == PixelFormat.Y416) {
      contextBuilder.setPixelFormat(PixelFormat.YUVA444P16LE);
    }

    NamedEntity profile = encoderConfig().get().getProfile().get();
    // ProRes profiles give the output its FourCC and a name tag of "Apple " followed by the
    // profile name.
    if (profile instanceof ProResProfile) {
      contextBuilder.setFourCc(FourCC.of(((ProResProfile) profile).getFourCc()));
      contextBuilder.setMetadata(NameTag.class, NameTag.of("Apple " + profile.getName()));
    }
    // outStream must be set before any frame is encoded, because the output callback reads its
    // codec id and timestamp base.
    outStream = contextBuilder.build();

    return FilterResult.of(outStream, FilterAction.APPLY, ProtocolType.DELAY);
  }

  /**
   * Creates the session with hardware-accelerated encoding enabled in the encoder specification
   * and the output callback attached; the session ref is written into a zeroed pointer cell and
   * read back.
   */
  private VTCompressionSessionRef createSession(VideoTrack videoTrack) {
    CFDictionaryBuilder encoderSpecificationBuilder = new CFDictionaryBuilder();
    encoderSpecificationBuilder.put(VTCompressionProperties.VTVideoEncoderSpecification_EnableHardwareAcceleratedVideoEncoder, CFNumber.CF_TRUE);

    outputCallback = createOutputCallback();

    // The codec type comes from the configured codec together with the profile, so the codec must
    // be a VideoToolboxEncoder or the cast throws.
    CMVideoCodecType codecType = CMVideoCodecType.fromCodec(((VideoToolboxEncoder) encoderConfig().get().getCodec().get()).getCodec(), encoderConfig().get().getProfile().get());

    Pointer ref = STDLib.allocateZeroed(1L, Pointer.SIZEOF).asPointer(VTCompressionSessionRef.class).gc();
    VTCompressionSession.VTCompressionSessionCreate_b(null, videoTrack.getProfile(), videoTrack.getLevel(), codecType,
        encoderSpecificationBuilder.build().dict, null, null, outputCallback, ref);

    return (VTCompressionSessionRef) ref.get();
  }

  private Block<VTCompressionOutputCallback> createOutputCallback() {
    // Runs once per encoded sample. A non-zero status is only logged, so a sample buffer that
    // still arrives is queued anyway.
    return Block.heapBlock((VTCompressionOutputCallback) (outputRefCon, status, infoFlags, sampleBuffer) -> {
      if (status != 0) {
        logger.error("Error in VTEncoder output callback: {} (See VTErrors.h for description)", status);
      }

      if (sampleBuffer == null) {
        return;
      }

      // The output buffer takes the sample's data buffer, and its timing is read from the same
      // sample.
      CMMediaBufferBuilder bb = new CMMediaBufferBuilder().setData(CMSampleBuffer.CMSampleBufferGetDataBuffer(sampleBuffer)); // data
      CMSampleBuilder st = new CMSampleBuilder().fromSampleBuffer(sampleBuffer);

      // For intra-only codecs, an undefined presentation time is replaced by the duration; for
      // example, a frame lasting 1/25 s gets pts 1/25 s.
      if (outStream.getCodecId().isIntraOnly() && st.getPts() == Timestamp2.UNDEFINED) {
        st.setPts(st.getDuration());
      } else if (interlaced) {
        CMTime duration = CMSampleBuffer.CMSampleBufferGetDuration(sampleBuffer);
        Timestamp2 dt = duration.toTimeValue();
        st.setPts(st.getPts().shift(dt));
      }
      // pts, duration and delay are rescaled together, so all three share the output track's
      // timestamp base.
      st.setPts( st.getPts().rescale( outStream.getTimestampBase() ) ); // timestamp timebase
      st.setDuration( st.getDuration() .rescale( outStream.getTimestampBase() ) ); // duration timebase
      st.setDelay( st.getDelay() .rescale( outStream.getTimestampBase() ) ); // sample delay timebase
      bb.setMetadata(Sample.class, st.build());

      bb.setMetadata(MediaTrack.class, outStream); // meta

      // The queue is unbounded, so add does not wait for produce to drain it.
      pendingBuffers.add( bb.build() );

      // release the source pixel buffer that was handed over as frame ref con
      CFBase.release( CVImageBufferRef.ofPeer(outputRefCon.getPeer()));
    });
  }

  /**
   * Encodes one frame and returns at most one queued output, or null if none is ready yet. A null
   * input means no more frames, and returns the next queued buffer, or null once the queue is
   * empty.
   */
  @Override public MediaBuffer produce(MediaBuffer mb) {
    Stopwatch stopwatch = null;
    // The stopwatch exists only with debug logging on; otherwise the debug calls below receive
    // null and are not printed.
    if (logger.isDebugEnabled()) {
      stopwatch = Stopwatch.createStarted();
    }

    if (mb == null) {
      if (!completed) {
        logger.debug("completing session");
        // kCMTimeInvalid as the limit covers all pending frames; this runs only on the first null
        // input.
        VTCompressionSession.VTCompressionSessionCompleteFrames(session, CMTimeHeader.kCMTimeInvalid);
        logger.debug("completing session took {}", stopwatch);
      }
      completed = true;
      MediaBuffer buffer = pendingBuffers.poll();
      logger.debug("polled pending buffer");
      return buffer;
    }
    FrameParams frameParams = mb.get(FrameParams.class);

    // Timing comes from the FrameParams metadata, so every non-null input must carry it.
    CMTime timestamp = CMTime.of(frameParams.getPts());
    CMTime duration = CMTime.of(frameParams.getDuration());

    // The pixel buffer also goes in as the frame ref con, and the output callback releases it
    // after queuing the sample.
    CVPixelBufferRef pb = CVPixelBuffer.fromMediaBuffer(mb);

    IntPointer flags = IntPointer.allocate().collect();
    VTCompressionSession.VTCompressionSessionEncodeFrame(session, pb.toCVImageBuffer(), timestamp, duration, null, pb.asPointer(Void.class), flags);

    logger.debug("encoding buffer took {}", stopwatch);
    // Output can lag input, so this can return null or a buffer for an earlier frame.
    return pendingBuffers.poll();
  }

  /**
   * Invalidates and then releases the session if apply created one, and releases buffers that are
   * still queued but were never returned by produce.
   */
  @Override public void dispose() {
    if (session != null) {
      VTCompressionSession.VTCompressionSessionInvalidate(session);
      CFBase.release(session);
    }
    pendingBuffers.forEach(MediaBuffer::release);
  }

  @Override public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("encoderConfig", encoderConfig().get())
        .toString();
  }

  /**
   * Maps an H.264 profile and level to the value stored under ProfileLevel; for example, HIGH with
   * L5 gives H264ProfileLevel_High_4_0. BASELINE, MAIN and HIGH accept only the levels listed, and
   * EXTENDED or any other profile throws IllegalArgumentException.
   */
  private CFStringRef profileLevelKey(NamedEntity profile, H264Level level) {
    if (profile.equals(H264Profile.BASELINE)) {
      switch (level) {
        case L3:
          return VTCompressionProperties.H264EntropyMode_CAVLC;

        case L3_1:
          return VTCompressionProperties.H264AdaptiveQPStrengthIP;

        case L4_1:
          return VTCompressionProperties.H264CABACBitrateSavings;

        default:
          throw new IllegalArgumentException(String.format("Level %s not supported for profile %s", level, profile));
      }
    } else if (profile.equals(H264Profile.MAIN)) {
      switch (level) {
        case L3:
          return VTCompressionProperties.H264ProfileLevel_Extended_5_0;
        case L3_1:
          return VTCompressionProperties.H264ProfileLevel_Extended_AutoLevel;
        case L4_1:
          return VTCompressionProperties.H264EntropyMode_CABAC;
        case L3_2:
          return VTCompressionProperties.H264EntropyMode_Automatic;
        default:
          throw new IllegalArgumentException(String.format("Level %s not supported for profile %s", level, profile));
      }
    } else if (profile.equals(H264Profile.EXTENDED)) {
      throw new IllegalArgumentException("profile not supported " + profile);
    } else if (profile.equals(H264Profile.HIGH)) {
      switch (level) {
        case L3:
          return VTCompressionProperties.H264ProfileLevel_Main_4_1;
        case L3_1:
          return VTCompressionProperties.H264ProfileLevel_Main_AutoLevel;
        case L4_1:
          return VTCompressionProperties.H264ProfileLevel_Main_5_0;
        case L3_2:
          return VTCompressionProperties.H264ProfileLevel_Main_4_2;
        case L4:
          return VTCompressionProperties.H264ProfileLevel_Main_5_1;
        case L4_2:
          return VTCompressionProperties.H264ProfileLevel_Main_5_2;
        case L5:
          return VTCompressionProperties.H264ProfileLevel_High_4_0;
        case L5_1:
          return VTCompressionProperties.H264ProfileLevel_High_4_1;
        case L5_2:
          return VTCompressionProperties.H264ProfileLevel_High_4_2;

        default:
          throw new IllegalArgumentException(String.format("Level %s not supported for profile %s", level, profile));
      }
    } else {
      throw new IllegalArgumentException("profile not supported " + profile);
    }
  }
}
