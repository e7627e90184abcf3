/*
 * Decodes compressed video through a VideoToolbox decompression session and hands out raw frames
 * backed by IOSurfaces. configure must run first: it builds the pixel-buffer attributes and
 * decoder configuration, creates the session, and derives the raw output track from the session's
 * own black pixel buffer. process2 submits each sample for asynchronous decoding, and the output
 * callback turns every decoded image into a MediaBuffer in a queue shared with process2 and
 * ordered by presentation time. process2 returns at most one queued frame per call; a null input
 * flushes. reset and dispose wait for pending frames, then release whatever is still queued.
 */
package de.lanteno.media.av.pipeline;

import de.lanteno.media.av.MetadataMode;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;

import de.lanteno.apple.frameworks.jni.corefoundation.CFBase;
import de.lanteno.apple.frameworks.jni.corefoundation.CFDictionary;
import de.lanteno.apple.frameworks.jni.corefoundation.CFNumber;
import de.lanteno.apple.frameworks.jni.coremedia.CMFormatDescription;
import de.lanteno.apple.frameworks.jni.coremedia.CMSampleBuffer;
import de.lanteno.apple.frameworks.jni.coremedia.CMTimeHeader;
import de.lanteno.apple.frameworks.jni.corevideo.CVPixelBuffer;
import de.lanteno.apple.frameworks.jni.corevideo.CVPixelBufferIOSurface;
import de.lanteno.apple.frameworks.jni.iosurface.IOSurfaceAPI;
import de.lanteno.apple.frameworks.jni.videotoolbox.VTDecompressionProperties;
import de.lanteno.apple.frameworks.jni.videotoolbox.VTDecompressionSession;
import de.lanteno.apple.frameworks.jni.videotoolbox.VTErrors;
import de.lanteno.apple.frameworks.jni.videotoolbox.VTSession;
import de.lanteno.attribute.Attribute2;
import de.lanteno.attribute.Attributes2;
import de.lanteno.jni.Block;
import de.lanteno.jni.IntPointer;
import de.lanteno.jni.Library;
import de.lanteno.jni.Pointer;
import de.lanteno.jni.STDLib;
import de.lanteno.media.av.AspectRatio;
import de.lanteno.media.av.Codec2;
import de.lanteno.media.av.DecodeResolution;
import de.lanteno.media.av.FourCC;
import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.av.MediaBufferBuilder;
import de.lanteno.media.av.PixelFormat;
import de.lanteno.media.av.VideoCodec;
import de.lanteno.media.av.filter.DecoderFilter;
import de.lanteno.media.av.filter.FrameFilter;
import de.lanteno.media.av.prores.ProResProfile;
import de.lanteno.media.av.time.RationalTime;
import de.lanteno.media.av.stream.Source;
import de.lanteno.media.av.stream.Track;
import de.lanteno.media.av.stream.TrackPredicates;
import de.lanteno.media.av.track.VideoFrame;
import de.lanteno.media.av.stream.VideoTrack;
import de.lanteno.media.av.builder.VideoFrameBuilder;
import de.lanteno.media.av.builder.VideoStreamBuilder;
import de.lanteno.media.av.metadata2.DataBlock;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.PriorityBlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VideoToolboxDecoder extends DecoderFilter {

    private Logger log = LoggerFactory.getLogger(this.getClass());

    private VideoTrack stream;

    /**
     * Native session created in configure; it stays null if configure never ran, and dispose
     * checks for that.
     */
    private VTDecompressionSession.VTDecompressionSessionRef session;

    /**
     * Heap block handed to the session as its output callback; it is kept in a field so dispose
     * can release it after the session is invalidated.
     */
    private Block<VTDecompressionSession.VTDecompressionOutputCallback> outputCallback;

    private CMFormatDescription.CMVideoFormatDescriptionRef formatDescription;

    /**
     * Decoded frames may arrive out of presentation order, so the queue sorts by pts and its head
     * is always the earliest frame still waiting.
     */
    private BlockingQueue<MediaBuffer> frameQueue = new PriorityBlockingQueue<>(3, (o1,
            o2) -> o1.getPts().compareValue(o2.getPts()));

    /** true if the session decodes in hardware. */
    private boolean hardwareDecoding;

    /**
     * Last resolution applied to the session's output size; starting at FULL means no size
     * property is set until a lower resolution is first requested.
     */
    private DecodeResolution scale = DecodeResolution.FULL;

    private final Attribute2<Boolean> openGlCompatibility = Attributes2.create(
            "openGLCompatibility", false, false, Boolean.class, this);

    private final Attribute2<Boolean> gpuReadback = Attributes2.create(
            "gpuReadback", true, false, Boolean.class, this);

    public VideoToolboxDecoder() {
        super(null, null, DecodeResolution.FULL);
    }

    public Attribute2<Boolean> getOpenGlCompatibility() {
        return openGlCompatibility;
    }

    public Attribute2<Boolean> getGpuReadback() {
        return gpuReadback;
    }

    @Override
    public FrameFilter.Decision configure(Track filterableStream) {

        Preconditions.checkArgument(TrackPredicates.isVideoTrack().apply(filterableStream), "unsupported stream " +
                filterableStream);

        VideoTrack stream = (VideoTrack) filterableStream;

        formatDescription = CMFormatDescription.create(stream);

        Map bufferAttrs = new LinkedHashMap<>();
        CFDictionary.CFDictionaryRef attributes = null;
        CFDictionary.CFDictionaryRef configuration = null;
        Pointer sessionPointer = STDLib.calloc(1L, Library.pointerSize).asPointer(
                VTDecompressionSession.VTDecompressionSessionRef.class);
        try {
            // An empty IOSurface properties dictionary asks CoreVideo for IOSurface-backed
            // buffers, which the output callback relies on when it reads each frame's surface.
            bufferAttrs.put(CFBase.resolve(CVPixelBuffer.ioSurfacePropertiesKey), CFDictionary.create(
                    Collections.emptyMap()));
            // The requested pixel format is picked in order. ProRes at a reduced resolution gets
            // 8-bit 4:2:2. With OpenGL compatibility on, ProRes also gets 8-bit 4:2:2 and any
            // other stream whose pixel format id is not 1 gets the OpenGL flag. Otherwise the
            // ProRes profile from the FourCC decides. If none of these applies, no format key is
            // set and the decoder picks its own.
            if (VideoCodec.PRORES.equals(stream.getCodec()) &&
                    getStreamTypeOption().getValue() != DecodeResolution.FULL) {
                bufferAttrs.put(CFBase.resolve(CVPixelBuffer.pixelFormatTypeKey), CFNumber.create(
                        CVPixelBuffer.CVPixelFormatType.kCVPixelFormatType_422YpCbCr8.value()));
            } else if (openGlCompatibility.getValue()) {
                if (VideoCodec.PRORES.equals(stream.getCodec())) {
                    bufferAttrs.put(CFBase.resolve(CVPixelBuffer.pixelFormatTypeKey), CFNumber.create(
                            CVPixelBuffer.CVPixelFormatType.kCVPixelFormatType_422YpCbCr8.value()));
                } else if (stream.getPixelFormat().getId() != 1) {
                    bufferAttrs.put(CFBase.resolve(CVPixelBuffer.openGLCompatibilityKey), CFBase.resolve(
                            CFNumber.booleanTrue));
                }
            } else {
                FourCC codecParam = stream.getFourCC();
                if (codecParam != null) {
                    ProResProfile proresProfile = ProResProfile.fromFourCC(
                            codecParam.toString());
                    if (ProResProfile.PRORES_422.equals(proresProfile) ||
                            ProResProfile.PRORES_422_HQ.equals(proresProfile) ||
                            ProResProfile.PRORES_422_LT.equals(proresProfile) ||
                            ProResProfile.PRORES_422_PROXY.equals(proresProfile)) {
                        bufferAttrs.put(CFBase.resolve(CVPixelBuffer.pixelFormatTypeKey), CFNumber.create(
                                CVPixelBuffer.CVPixelFormatType.kCVPixelFormatType_422YpCbCr10.value()));
                    } else if (ProResProfile.PRORES_4444.equals(proresProfile) ||
                            ProResProfile.PRORES_4444_XQ.equals(proresProfile)) {
                        bufferAttrs.put(CFBase.resolve(CVPixelBuffer.pixelFormatTypeKey), CFNumber.create(
                                CVPixelBuffer.CVPixelFormatType.kCVPixelFormatType_4444AYpCbCr16.value()));
                    }
                }
            }

            Map config = new LinkedHashMap<>();

            VideoCodec sourceCodec = stream.getSourceCodec();
            // Every codec other than AVC1 and AVC3 gets the general decoder option key; the two
            // AVC variants get the AVC-specific key instead.
            if (sourceCodec != VideoCodec.AVC3 && sourceCodec != VideoCodec.AVC1) {
                config.put(VTDecompressionProperties.decoderOptionKey, CFNumber.booleanTrue);
            } else {
                config.put(VTDecompressionProperties.avcDecoderOptionKey, CFNumber.booleanTrue);
            }

            attributes = CFDictionary.create(bufferAttrs);
            configuration = CFDictionary.create(config);

            outputCallback = createOutputCallback();
            int sessionCreatorResult = VTDecompressionSession.VTDecompressionSessionCreate_b(CFBase.kCFAllocatorDefault,
                    formatDescription, configuration, attributes, outputCallback, sessionPointer);
            // The session is read back before the status is checked, so if creation fails, dispose
            // in the catch block still sees whatever the call wrote.
            session = (VTDecompressionSession.VTDecompressionSessionRef) sessionPointer.get();

            Preconditions.checkState(sessionCreatorResult == 0, "VTDecompressionSessionCreate failed with error code: %s",
                    sessionCreatorResult);
        } catch (Exception e) {
            // dispose runs with fields that may be only partly set, and propagate rethrows the
            // exception. The code after this try block therefore runs only when the session was
            // created.
            dispose();
            Throwables.propagate(e);
        } finally {
            // Only the temporary pointer slot and the CF dictionaries are freed here; the session
            // reference itself is kept in the field.
            STDLib.release(sessionPointer);
            CFBase.release(attributes);
            CFBase.release(configuration);
            CFBase.releaseAll(bufferAttrs);
        }

        hardwareDecoding = checkHardwareDecoding();

        Pointer blackPixelBuffer = STDLib.calloc(1L, Library.pointerSize).asPointer(
                CVPixelBuffer.CVPixelBufferRef.class);
        CVPixelBuffer.CVPixelBufferRef ref = null;
        CVPixelBuffer.CVPixelFormatType cvPixelFormat;
        try {
            // The decoder's real output format is learned from the black pixel buffer the session
            // produces, not from the requested attributes. It becomes the output track's pixel
            // format.
            VTDecompressionSession.VTDecompressionSessionCopyBlackPixelBuffer(session, blackPixelBuffer);
            ref = (CVPixelBuffer.CVPixelBufferRef) blackPixelBuffer.get();
            cvPixelFormat = CVPixelBuffer.CVPixelFormatType.fromValue(
                    CVPixelBuffer.CVPixelBufferGetPixelFormatType(ref));
        } finally {
            STDLib.release(blackPixelBuffer);
            if (ref != null) {
                CVPixelBuffer.CVPixelBufferRelease(ref);
            }
        }

        if (hardwareDecoding) {
            log.debug("Using hardware accelerated decoding [{}:{}]",
                    cvPixelFormat, cvPixelFormat.toPixelFormat());
        }

        // The output track copies the input track's properties, then marks itself as raw with the
        // decoder's pixel format, no FourCC, bit rate -1 and an empty packed-long array.
        VideoStreamBuilder builder = new VideoStreamBuilder();
        builder.copyFrom2(stream);
        builder.setCodec(Codec2.RAW);
        builder.setPixelFormat(cvPixelFormat.toPixelFormat());
        builder.setFourCC((FourCC) null);
        // The output is raw frames: no FourCC, bit rate -1 and no packed longs.
        builder.setBitRate(-1L);
        builder.setPackedLongs(new long[0]);

        // For AVC3 input, the DataBlock extension is removed from the output track.
        if (filterableStream.getCodec() == VideoCodec.AVC3) {
            builder.removeExtensionType(DataBlock.class);
        }

        this.stream = builder.buildVideoStream();

        // Delivery is delayed because decoding is asynchronous: a frame is usually returned on a
        // later process2 call than the one that submitted its sample.
        return FrameFilter.Decision.of(this.stream, FrameFilter.Action.APPLY, FrameFilter.Delivery.DELAY);
    }

    private Block<VTDecompressionSession.VTDecompressionOutputCallback> createOutputCallback() {
        return Block.heapBlock((VTDecompressionSession.VTDecompressionOutputCallback) (sourceFrameRefCon,
                                  status,
                                  infoFlags,
                                  imageBuffer,
                                  presentationTimeStamp,
                                  presentationDuration) -> {
            // Callbacks without an image buffer produce no frame, and the status argument is not
            // checked.
            if (imageBuffer != null) {
                try {
                    IOSurfaceAPI.IOSurfaceRef ioSurface = CVPixelBufferIOSurface.CVPixelBufferGetIOSurface(
                            imageBuffer);
                    VideoFrameBuilder b = new VideoFrameBuilder();
                    int width = (int) IOSurfaceAPI.IOSurfaceGetWidth(ioSurface);
                    PixelFormat pixelFormat = stream.getPixelFormat();
                    b.setWidth(width);
                    int planeCount = (int) IOSurfaceAPI.IOSurfaceGetPlaneCount(ioSurface);
                    // A plane count of 0 means a non-planar surface, which still needs one stride
                    // taken from the surface's overall bytes per row. Planar surfaces get one
                    // stride per plane.
                    int[] strides = new int[Math.max(1, planeCount)];
                    for (int i = 0; i < Math.max(1, planeCount); i++) {
                        strides[i] = planeCount == 0 ?
                                (int) IOSurfaceAPI.IOSurfaceGetBytesPerRow(ioSurface) :
                                (int) IOSurfaceAPI.IOSurfaceGetBytesPerRowOfPlane(ioSurface, i);
                    }
                    b.setStrides(strides);
                    int height = (int) IOSurfaceAPI.IOSurfaceGetHeight(ioSurface);
                    b.setHeight(height);
                    // Session timestamps are converted into the track's time base so queue
                    // ordering and the comparisons in process2 use the same units.
                    b.setPts(presentationTimeStamp.toTimeValue().convertTo(
                            stream.getTimeBase()));
                    b.setDuration(presentationDuration.toTimeValue().convertTo(
                            stream.getTimeBase()));
                    AspectRatio sar = stream.getSampleAspectRatio();
                    // the frame refcon carries a factor for the denominator of the sample aspect ratio
                    if (sourceFrameRefCon != null) {
                        sar = AspectRatio.of4(sar.getNumerator(), sar.getDenominator() * sourceFrameRefCon.
                                asIntPointer().getInt());
                        STDLib.release(sourceFrameRefCon);
                    }
                    b.setSampleAspectRatio(sar);
                    b.setFieldOrder(stream.getFieldOrder());
                    b.setPixelFormat(pixelFormat);

                    MediaBufferBuilder mediaBuffer = new MediaBufferBuilder();
                    mediaBuffer.setMetadata(Track.class, stream);
                    mediaBuffer.setMetadata(VideoFrame.class, b.build());
                    // The IOSurface is attached as propagating metadata so that later stages can
                    // reach the GPU surface directly.
                    mediaBuffer.setMetadata(IOSurfaceAPI.IOSurfaceRef.class, ioSurface,
                            MetadataMode.PROPAGATE);

                    // With readback on, the surface is locked read-only and each plane's base
                    // address is wrapped as a ByteBuffer of stride times height bytes. For
                    // example, a stride of 3840 and a height of 1080 gives 4,147,200 bytes.
                    if (gpuReadback.getValue()) {
                        IOSurfaceAPI.IOSurfaceLock(ioSurface,
                                IOSurfaceAPI.lockReadOnly, null);
                        if (planeCount == 0) {
                            mediaBuffer.setBuffers(IOSurfaceAPI.IOSurfaceGetBaseAddress(ioSurface)
                                    .
                                    asByteBuffer(strides[0] * height));
                        } else {
                            ByteBuffer[] buffers = new ByteBuffer[planeCount];
                            for (int i = 0; i < planeCount; i++) {
                                buffers[i] = IOSurfaceAPI.IOSurfaceGetBaseAddressOfPlane(ioSurface,
                                        i).
                                        asByteBuffer(strides[i] * height);
                            }
                            mediaBuffer.setBuffers(buffers);
                        }
                        IOSurfaceAPI.IOSurfaceUnlock(ioSurface, IOSurfaceAPI.lockReadOnly, null);
                    } else {
                        // Without readback, a one-byte placeholder buffer is attached and the
                        // pixels are reached only through the IOSurface metadata.
                        mediaBuffer.setBuffers(ByteBuffer.wrap(new byte[1]));
                    }

                    // The retain keeps the pixel buffer, and with it the IOSurface, alive after
                    // the callback returns. The matching release runs when the MediaBuffer is
                    // released.
                    CVPixelBuffer.CVPixelBufferRetain(imageBuffer);
                    mediaBuffer.setOnRelease(() -> CVPixelBuffer.CVPixelBufferRelease(imageBuffer));

                    MediaBuffer frame = mediaBuffer.create();
                    frameQueue.add(frame);
                } catch (Exception e) {
                    // An exception here is logged and that frame is dropped; nothing reaches the
                    // caller of process2.
                    log.error("Error executing VTDecompressionOutputCallback", e);
                }
            }
        });
    }

    @Override
    public MediaBuffer process2(MediaBuffer input) {
        MediaBuffer result = null;
        // A null input means flush: the call waits for every pending asynchronous frame, then
        // returns the earliest one. It returns null once the queue is empty, so callers repeat it
        // to drain all frames.
        if (input == null) {
            VTDecompressionSession.VTDecompressionSessionWaitForAsynchronousFrames(session);
            result = frameQueue.poll();
        } else {

            DecodeResolution internalScale = getStreamTypeOption().getValue();
            if (internalScale != scale) {
                scale = internalScale;
                int destWidth = stream.getWidth();
                int destHeight = stream.getHeight();
                // The missing break is what lets QUARTER fall through into HALF. For a 1920x1080
                // track, QUARTER gives 960x540 and HALF gives 1920x540.
                switch (scale) {
                    case QUARTER:
                        destWidth /= 2;
                    case HALF:
                        destHeight /= 2;
                }
                Map scaleConfig = new LinkedHashMap<>();
                scaleConfig.put(CFBase.resolve(VTDecompressionProperties.widthKey), CFNumber.create(destWidth));
                scaleConfig.put(CFBase.resolve(VTDecompressionProperties.heightKey), CFNumber.create(destHeight));
                CFDictionary.CFDictionaryRef scaleValueDict = CFDictionary.create(scaleConfig);
                try {
                    VTSession.VTSessionSetProperty(session, VTDecompressionProperties.outputAttributesKey,
                            scaleValueDict);
                } finally {
                    // The CF numbers and the dictionary are released whether or not setting the
                    // property succeeds.
                    CFBase.releaseAll(scaleConfig);
                    CFBase.release(scaleValueDict);
                }
            }

            RationalTime sourceEndTime = input.getExtension(Source.class).getDts();
            RationalTime timeRange = readTimeRange();
            MediaBuffer head = frameQueue.peek();
            // The head frame is returned only when both the input's source DTS and the session's
            // reported timestamp have reached its pts. For example, with head pts 10, source DTS
            // 12 and session timestamp 11, the frame is returned. If the source DTS were 9, it
            // would stay queued.
            if (head != null && sourceEndTime.compareValue(head.getPts()) >= 0 && timeRange.compareValue(head.getPts()) >= 0) {
                result = frameQueue.poll();
            }

            // The earlier frame is dequeued before this sample is submitted, so the frame this
            // sample produces can only come out on a later call.
            CMSampleBuffer.CMSampleBufferRef cmSampleBuffer = CMSampleBuffer.create(input);

            Pointer infoFlags = IntPointer.allocate().asPointer(VTErrors.VTDecodeInfoFlags.class);
            try {
                int decodeSessionResult = VTDecompressionSession.VTDecompressionSessionDecodeFrame(session,
                        cmSampleBuffer,
                        VTErrors.VTDecodeFrameFlags.or(
                                VTErrors.VTDecodeFrameFlags.kVTDecodeFrame_EnableAsynchronousDecompression),
                        scale == DecodeResolution.HALF ? IntPointer.of(new int[]{2}) : null,
                        infoFlags);
                // A nonzero decode status throws after the finally block has freed the info flags
                // and the sample buffer.
                Preconditions.checkState(decodeSessionResult == 0, "VTDecompressionSessionDecodeFrame failed with status: " +
                        decodeSessionResult);
            } finally {
                STDLib.release(infoFlags);
                CFBase.release(cmSampleBuffer);
            }
        }

        return result;
    }

    @Override
    public List<DecodeResolution> getStreamTypes() {
        // These are the resolutions process2's scaling switch handles; FULL leaves the track's own
        // width and height.
        return ImmutableList.of(DecodeResolution.FULL, DecodeResolution.HALF, DecodeResolution.QUARTER);
    }

    @Override
    public Attribute2<DecodeResolution> getStreamTypeOption() {
        return super.getStreamTypeOption();
    }

    /**
     * Copies the session's timestamp property, a CMTime dictionary, and converts it to a
     * RationalTime. process2 uses it as the upper bound for releasing queued frames.
     */
    private RationalTime readTimeRange() {
        Pointer destPointer = STDLib.calloc(1L, Library.pointerSize).asPointer(
                CFDictionary.CFDictionaryRef.class);
        CFDictionary.CFDictionaryRef dict = null;
        try {
            VTSession.VTSessionCopyProperty(session, VTDecompressionProperties.timestampKey, CFBase.kCFAllocatorDefault,
                    destPointer);
            dict = (CFDictionary.CFDictionaryRef) destPointer.get();
            return CMTimeHeader.CMTime.toTimeValue(dict);
        } finally {
            STDLib.release(destPointer);
            CFBase.release(dict);
        }
    }

    /**
     * Reads the session's hardware-acceleration property; a missing value counts as software
     * decoding.
     */
    private boolean checkHardwareDecoding() {
        Pointer destPointer = STDLib.calloc(1L, Library.pointerSize).asPointer(
                CFNumber.CFBooleanRef.class);
        CFNumber.CFBooleanRef res = null;
        try {
            VTSession.VTSessionCopyProperty(session, VTDecompressionProperties.hardwareAcceleratedKey,
                    CFBase.kCFAllocatorDefault, destPointer);
            res = (CFNumber.CFBooleanRef) destPointer.get();
            return res != null && CFNumber.CFBooleanGetValue(res);
        } finally {
            STDLib.release(destPointer);
            CFBase.release(res);
        }
    }

    @Override
    public void dispose() {
        if (session != null) {
            // reset runs before invalidation so that pending callbacks finish and every queued
            // frame, together with its retained pixel buffer, is released.
            reset();
            VTDecompressionSession.VTDecompressionSessionInvalidate(session);
            CFBase.release(session);
        }
        CFBase.release(formatDescription);
        if (outputCallback != null) {
            outputCallback.release();
        }
    }

    @Override
    public void reset() {
        // Waiting first ensures that callbacks still in flight have already enqueued their frames
        // before the drain. Otherwise frames arriving after it would stay in the queue unreleased.
        VTDecompressionSession.VTDecompressionSessionWaitForAsynchronousFrames(session);
        List<MediaBuffer> frames = new ArrayList<>();
        frameQueue.drainTo(frames);
        frames.forEach(MediaBuffer::release);
    }
}
