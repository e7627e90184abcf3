/*
 * Decodes compressed video through a VideoToolbox decompression session and emits raw,
 * IOSurface-backed frames. configure must run first. It creates the session, output callback and
 * format description, and derives the raw output stream from the pixel format of a black buffer
 * the session supplies. decode submits each sample asynchronously. The callback wraps every
 * decoded pixel buffer as a MediaBuffer and queues it by pts, and decode hands out at most one
 * queued frame per call, so output lags input. reset and dispose drain that queue, and dispose
 * also tears down the native objects.
 */
package de.lanteno.media.av.pipeline;

import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;

import de.lanteno.apple.frameworks.jni.corefoundation.CFBase;
import de.lanteno.apple.frameworks.jni.corefoundation.CFBase.CFTypeRef;
import de.lanteno.apple.frameworks.jni.corefoundation.CFDictionary;
import de.lanteno.apple.frameworks.jni.corefoundation.CFDictionary.CFDictionaryRef;
import de.lanteno.apple.frameworks.jni.corefoundation.CFNumber;
import de.lanteno.apple.frameworks.jni.corefoundation.CFNumber.CFBooleanRef;
import de.lanteno.apple.frameworks.jni.corefoundation.CFString.CFStringRef;
import de.lanteno.apple.frameworks.jni.coremedia.CMFormatDescription;
import de.lanteno.apple.frameworks.jni.coremedia.CMFormatDescription.CMVideoFormatDescriptionRef;
import de.lanteno.apple.frameworks.jni.coremedia.CMSampleBuffer;
import de.lanteno.apple.frameworks.jni.coremedia.CMSampleBuffer.CMSampleBufferRef;
import de.lanteno.apple.frameworks.jni.coremedia.CMTimeHeader.CMTime;
import de.lanteno.apple.frameworks.jni.corevideo.CVPixelBuffer;
import de.lanteno.apple.frameworks.jni.corevideo.CVPixelBuffer.CVPixelBufferRef;
import de.lanteno.apple.frameworks.jni.corevideo.CVPixelBuffer.CVPixelFormatType;
import de.lanteno.apple.frameworks.jni.corevideo.CVPixelBufferIOSurface;
import de.lanteno.apple.frameworks.jni.iosurface.IOSurfaceAPI;
import de.lanteno.apple.frameworks.jni.iosurface.IOSurfaceAPI.IOSurfaceRef;
import de.lanteno.apple.frameworks.jni.videotoolbox.VTDecompressionProperties;
import de.lanteno.apple.frameworks.jni.videotoolbox.VTDecompressionSession;
import de.lanteno.apple.frameworks.jni.videotoolbox.VTDecompressionSession.VTDecompressionOutputCallback;
import de.lanteno.apple.frameworks.jni.videotoolbox.VTDecompressionSession.VTDecompressionSessionRef;
import de.lanteno.apple.frameworks.jni.videotoolbox.VTErrors.VTDecodeFrameFlags;
import de.lanteno.apple.frameworks.jni.videotoolbox.VTErrors.VTDecodeInfoFlags;
import de.lanteno.apple.frameworks.jni.videotoolbox.VTSession;
import de.lanteno.attribute.Attribute2;
import de.lanteno.attribute.AttributeFactory;
import de.lanteno.jni.Block;
import de.lanteno.jni.IntPointer;
import de.lanteno.jni.Library;
import de.lanteno.jni.Pointer;
import de.lanteno.jni.STDLib;
import de.lanteno.media.av.AspectRatio;
import de.lanteno.media.av.DecodeResolution;
import de.lanteno.media.av.Codec2;
import de.lanteno.media.av.FourCC;
import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.av.MediaBufferBuilder;
import de.lanteno.media.av.MetadataMode;
import de.lanteno.media.av.PixelFormat;
import de.lanteno.media.av.VideoCodec;
import de.lanteno.media.av.filter.DecoderFilter;
import de.lanteno.media.av.filter.FrameFilter;
import de.lanteno.media.av.filter.StageResult;
import de.lanteno.media.av.prores.ProResProfile;
import de.lanteno.media.av.streams.FrameParameters;
import de.lanteno.media.av.streams.Sample;
import de.lanteno.media.av.streams.Stream2;
import de.lanteno.media.av.streams.StreamPredicates;
import de.lanteno.media.av.streams.VideoStream;
import de.lanteno.media.av.container.impl.VideoFrameBuilder;
import de.lanteno.media.av.container.impl.VideoStreamBuilder;
import de.lanteno.media.av.stream.properties.H264ParameterSets;
import de.lanteno.media.av.time.TimeValue;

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

public class VideoToolboxDecoder extends DecoderFilter
{
    private Logger log = LoggerFactory.getLogger(getClass());
    
    /**
     * Raw output stream description built by configure. The callback reads its pixel format, time
     * base, aspect ratios and clean aperture for every frame, and decode reads its size for
     * reduced-resolution targets.
     */
    private VideoStream stream;
    
    /**
     * Created in configure and used by decode, reset, readTimeValue and queryHardwareAccelerated.
     * It is invalidated and released in dispose.
     */
    private VTDecompressionSessionRef session;
    
    /**
     * Native block wrapping the output callback. It is kept in a field so it outlives configure
     * and can be released in dispose.
     */
    private Block<VTDecompressionOutputCallback> outputCallback;
    
    /**
     * Built from the input stream in configure and passed to session creation. It is released in
     * dispose, which also runs when configure fails.
     */
    private CMVideoFormatDescriptionRef formatDescription;
    
    /**
     * Since we are allowing for asynchronously decoding
     * frames may run out of order. But we must always
     * deliver frames in pts order downstream. To fix
     * this we mantain this priority queue
     */
    private BlockingQueue<MediaBuffer> frameQueue = new PriorityBlockingQueue<>(3, (lhs, rhs) -> 
    	{
    	    // Ascending pts order, so peek and poll always see the earliest queued frame. The
    	    // capacity of 3 is only the initial size; a PriorityBlockingQueue grows without bound.
    	    return lhs.getPts().compare(rhs.getPts());
    	});
    
    /**
     * Read back from the session once it exists; in this code it only drives a debug log line.
     */
    private boolean hardwareAccelerated;
    
    /**
     * Resolution last applied to the session. Starting at FULL means decode sets the
     * reduced-resolution property only after the requested resolution moves away from FULL.
     */
    private DecodeResolution scalingMode = DecodeResolution.FULL;
    
    /**
     * When true, configure may ask for plane alignment. When false, configure picks a
     * ProRes-specific output pixel format from the FourCC.
     */
    private final Attribute2<Boolean> openGLCompatibilityOption = AttributeFactory.create("openGLCompatibility", false, false, Boolean.class, this);
    
    /**
     * When true, the callback maps the surface's pixel memory into the frame's ByteBuffers. When
     * false, the frame gets a one-byte placeholder and only the attached IOSurface carries the
     * image.
     */
    private final Attribute2<Boolean> gpuReadbackOption = AttributeFactory.create("gpuReadback", true, false, Boolean.class, this);
    
    public VideoToolboxDecoder()
    {
        super(null, null, DecodeResolution.FULL);
    }
    
    public Attribute2<Boolean> getOpenGLCompatibilityOption()
    {
        return openGLCompatibilityOption;
    }
    
    public Attribute2<Boolean> getGpuReadbackOption()
    {
        return gpuReadbackOption;
    }
    
    
    @Override
    public StageResult configure(Stream2 inStream)
    {
        // Rejects non-video streams with IllegalArgumentException before the cast below.
        Preconditions.checkArgument(StreamPredicates.videoStreams().apply(inStream), "unsupported stream " + inStream);
        
        VideoStream videoStream = (VideoStream)inStream;
        
        formatDescription = CMFormatDescription.createVideoFormatDescription(videoStream);
        
        // Destination pixel-buffer attributes. Each key is retained on insertion, and the map is
        // passed to releaseAll in the finally block.
        Map<CFStringRef, CFTypeRef<?>> sessionPairsCFTypeRef = new LinkedHashMap<>();
        
        CFDictionaryRef cfSessionDict = null;
        CFDictionaryRef cfSpecDict = null;
        
        // Zeroed pointer-sized out-slot that receives the created session reference; it is freed
        // in the finally block.
        Pointer cfSessionRefHandle = STDLib.calloc(1L, Library.pointerSize).asPointer(VTDecompressionSessionRef.class);
        
        try 
        {
            // An empty IOSurface properties dictionary requests IOSurface-backed output buffers,
            // which the callback relies on when it calls CVPixelBufferGetIOSurface.
            sessionPairsCFTypeRef.put(CFBase.retain(CVPixelBuffer.kCVPixelBufferIOSurfacePropertiesKey), CFDictionary.create(Collections.emptyMap()));
            
            if(openGLCompatibilityOption.getValue())
            {
                // fixed frame rate
                if(videoStream.isFixedFrameRate() && ! Codec2.PRORES.equals(videoStream.getCodec()))
                {
                    // Plane alignment is requested only for fixed-frame-rate video whose codec is not
                    // ProRes.
                    sessionPairsCFTypeRef.put(CFBase.retain(CVPixelBuffer.kCVPixelBufferPlaneAlignmentKey), CFBase.retain(CFNumber.kCFBooleanTrue));
                }

            }
            else
            {
                // The ProRes 422 family maps to 10-bit 4:2:2 and the 4444 family to 16-bit 4:4:4:4
                // with alpha. Any other profile, or a null FourCC, leaves the pixel format to the
                // decoder.
                FourCC origin = inStream.getFourCC();
                if(origin != null)
                {
                    ProResProfile fourCcGroup = ProResProfile.fromFourCC(origin.toString());
                    if(ProResProfile.PRORES_422.equals(fourCcGroup) || 
                       ProResProfile.PRORES_422_HQ.equals(fourCcGroup) ||
                       ProResProfile.PRORES_422_LT.equals(fourCcGroup) ||
                       ProResProfile.PRORES_422_PROXY.equals(fourCcGroup) )
                    {
                        sessionPairsCFTypeRef.put(CFBase.retain(CVPixelBuffer.kCVPixelBufferPixelFormatTypeKey), CFNumber.create(Integer.valueOf(CVPixelFormatType.kCVPixelFormatType_422YpCbCr10.value())));
                    }
                    else if(ProResProfile.PRORES_4444.equals(fourCcGroup) ||
                            ProResProfile.PRORES_4444_XQ.equals(fourCcGroup))
                    {
                        sessionPairsCFTypeRef.put(CFBase.retain(CVPixelBuffer.kCVPixelBufferPixelFormatTypeKey), CFNumber.create(Integer.valueOf(CVPixelFormatType.kCVPixelFormatType_4444AYpCbCr16.value())));
                    }
                }
            }
            
            Map<CFStringRef, CFTypeRef<?>> specPairsCFTypeRef = new LinkedHashMap<>();
            
            VideoCodec codec = videoStream.getCodec();
            // H.264 demands a hardware decoder; all other codecs merely enable it.
            if(codec == Codec2.H264)
            {
                // require hardware
                specPairsCFTypeRef.put(VTDecompressionProperties.RequireHardwareAcceleratedVideoDecoder, CFNumber.kCFBooleanTrue);
            }
            else
            {
                specPairsCFTypeRef.put(VTDecompressionProperties.EnableHardwareAcceleratedVideoDecoder, CFNumber.kCFBooleanTrue);
            }
            
            // The dictionaries are built only after every pair is collected, and both are released
            // in the finally block.
            cfSessionDict = CFDictionary.create(sessionPairsCFTypeRef);
            cfSpecDict = CFDictionary.create(specPairsCFTypeRef);

            // The callback must exist before session creation, which takes it as an argument.
            outputCallback = createOutputCallback();
            
            int create = VTDecompressionSession.VTDecompressionSessionCreate_b(  CFBase.kCFAllocatorDefault // allocator
                                                                               , formatDescription
                                                                               , cfSpecDict    // videoDecoderSpecification
                                                                               , cfSessionDict // destDecoderSpecification
                                                                               , outputCallback
                                                                               , cfSessionRefHandle);
            
            // The reference is read before the status check. If the check throws, dispose in the
            // catch block then sees whatever the call wrote, or null from the zeroed slot.
            session = (VTDecompressionSessionRef)cfSessionRefHandle.get();
            Preconditions.checkState(create == 0, "VTDecompressionSessionCreate failed with error code: %s", create);
        }
        catch(Exception e)
        {
            // Cleans up the format description, callback and any session. Throwables.propagate
            // then rethrows unchecked exceptions as they are and wraps checked ones in
            // RuntimeException.
            dispose();
            
            Throwables.propagate(e);
        }
        finally
        {
            // Runs on success and failure alike. It frees only the out-slot and the temporary
            // dictionaries, not the session.
            STDLib.free(cfSessionRefHandle);
            CFBase.release(cfSessionDict);
            CFBase.release(cfSpecDict);
            CFBase.releaseAll(sessionPairsCFTypeRef);
        }
        
        // Must follow session creation, because the query reads a property of the session.
        hardwareAccelerated = queryHardwareAccelerated();
        if(hardwareAccelerated)
        {
            log.debug("Using hardware accelerated decoding");
        }
        
        // A black buffer from the session is fetched only to learn the pixel format the session
        // will output; the buffer is released straight away.
        Pointer pixelBufferHandle = STDLib.calloc(1L, Library.pointerSize).asPointer(CVPixelBufferRef.class);
        CVPixelBufferRef cvPixelBufferRef = null;
        CVPixelFormatType cvPixelFormatType;
        try
        {
            VTDecompressionSession.VTDecompressionSessionCopyBlackPixelBuffer(session, pixelBufferHandle);

            cvPixelBufferRef = (CVPixelBufferRef) pixelBufferHandle.get();

            cvPixelFormatType = CVPixelFormatType.fromValue(CVPixelBuffer.CVPixelBufferGetPixelFormatType(cvPixelBufferRef));
        }
        finally
        {
            STDLib.free(pixelBufferHandle);
            
            if(cvPixelBufferRef != null)
            {
                CVPixelBuffer.CVPixelBufferRelease(cvPixelBufferRef);
            }
        }
        
        // The output keeps the input's geometry, time base and other properties but is declared as
        // raw video with the session's pixel format. The compressed-stream fields are overridden:
        // the FourCC is cleared, the bit rate is set to -1 and the timestamp table is emptied.
        VideoStreamBuilder videoStreamBuilder = new VideoStreamBuilder();
        
        videoStreamBuilder.fromVideoStream(videoStream);
        
        videoStreamBuilder.setCodec(Codec2.RAW_VIDEO);
        videoStreamBuilder.setPixelFormat(cvPixelFormatType.toPixelFormat());
        videoStreamBuilder.setFourCC((FourCC)null);
        videoStreamBuilder.setBitRate(-1L);
        videoStreamBuilder.setTimestamps(new long[0]);
        
        // Decoded H.264 output no longer carries the in-band parameter sets extension.
        if(inStream.getCodecType() == Codec2.H264)
        {
            videoStreamBuilder.removeExtensionType(H264ParameterSets.class);
        }
        
        // Stored before any decode call, so the callback always finds it set.
        stream = videoStreamBuilder.buildVideoStream();
        
        // DELAY: decoded frames come out on later decode calls than their input.
        return StageResult.of(stream, FrameFilter.Action.APPLY, FrameFilter.Delivery.DELAY);
    }
    
    
    /**
     * Builds the native callback that VideoToolbox invokes for each decoded frame, possibly while
     * decode is still running. It only adds frames to frameQueue and does not return them.
     */
    private Block<VTDecompressionOutputCallback> createOutputCallback()
    {
        VTDecompressionOutputCallback callback = (sourceFrameRefCon, status, infoFlags, imageBuffer, presentationTimeStamp, presentationDuration) -> 
        {
            // A callback without an image buffer produces no frame; status and infoFlags are not
            // read.
            if(imageBuffer != null)
            {
                try
                {
                    IOSurfaceRef ioSurfaceRef = CVPixelBufferIOSurface.CVPixelBufferGetIOSurface(imageBuffer);

                    VideoFrameBuilder frameBuilder = new VideoFrameBuilder();
                    
                    // Width and height come from the surface, not the stream, so
                    // reduced-resolution decodes report their scaled size.
                    long pW = IOSurfaceAPI.IOSurfaceGetWidth(ioSurfaceRef);
                    
                    PixelFormat scanType = stream.getPixelFormat();
                    
                    
                    
                    frameBuilder.setWidth((int)pW);
                    
                    long planeCount = IOSurfaceAPI.IOSurfaceGetPlaneCount(ioSurfaceRef);
                    // A plane count of 0 means a single non-planar surface with one stride from
                    // IOSurfaceGetBytesPerRow. Otherwise there is one stride per plane; a
                    // two-plane surface yields two entries.
                    int[] bytesPerRow = new int[Math.max(1, (int)planeCount)];
                    for(int i=0;i<Math.max(1, planeCount);i++)
                    {
                    	long iosBytesPerRow;
                    	if (planeCount == 0)
                    	{
                    		iosBytesPerRow = IOSurfaceAPI.IOSurfaceGetBytesPerRow(ioSurfaceRef);
                    	}
                    	else
                    	{
                    		iosBytesPerRow = IOSurfaceAPI.IOSurfaceGetBytesPerRowOfPlane(ioSurfaceRef, i);
                    	}
                        bytesPerRow[i] = (int)iosBytesPerRow;
                    }
                    
                    frameBuilder.setStrides(bytesPerRow);
                    
                    int pH = (int)IOSurfaceAPI.IOSurfaceGetHeight(ioSurfaceRef);
                    
                    frameBuilder.setHeight(pH);
                    
                    // CMTime values are converted into the output stream's time base, so queue
                    // ordering and downstream timestamps share one unit.
                    frameBuilder.setPts(presentationTimeStamp.toTimeValue().convertTo(stream.getTimeBase()));
                    frameBuilder.setDuration(presentationDuration.toTimeValue().convertTo(stream.getTimeBase()));
                    
                    AspectRatio pixelAspectRatio = stream.getPixelAspectRatio();
                    
                    // decode passes an int of 2 as the refcon only for HALF resolution, where only
                    // the height is halved. That doubles the pixel aspect denominator, so 1:1
                    // becomes 1:2. The callback then frees the refcon.
                    if(sourceFrameRefCon != null)
                    {
                        IntPointer intPointer = sourceFrameRefCon.asIntPointer();
                        
                        int intVal = intPointer.getInt();
                        
                        pixelAspectRatio = AspectRatio.of(pixelAspectRatio.getNumerator(), pixelAspectRatio.getDenominator()*intVal);
                        
                        STDLib.free(sourceFrameRefCon);
                    }
                    
                    frameBuilder.setSampleAspectRatio(pixelAspectRatio);
                    
                    frameBuilder.setCleanAperture(stream.getCleanAperture());
                    
                    frameBuilder.setPixelFormat(scanType);
                    
                    MediaBufferBuilder builder = new MediaBufferBuilder();
                    builder.setMetadata(Stream2.class, stream);
                    builder.setMetadata(FrameParameters.class, frameBuilder.build());
                    // PROPAGATE keeps the IOSurface attached as the buffer moves downstream, which
                    // matters most when readback is off.
                    builder.setMetadata(IOSurfaceRef.class, ioSurfaceRef, MetadataMode.PROPAGATE);
                    
                    if(gpuReadbackOption.getValue())
                    {
                        // The surface is locked read-only while its base addresses are wrapped.
                        // Each plane is sized as stride times full height, so a 7680-byte stride
                        // at 1080 rows gives 8,294,400 bytes.
                        IOSurfaceAPI.IOSurfaceLock(ioSurfaceRef, IOSurfaceAPI.lockReadOnly, null);

                        if(planeCount == 0)
                        {                   
                            Pointer baseAddress = IOSurfaceAPI.IOSurfaceGetBaseAddress(ioSurfaceRef);

                            ByteBuffer byteBuffer = baseAddress.asByteBuffer(bytesPerRow[0] * pH);

                            builder.setBuffers(byteBuffer);
                        }
                        else
                        {
                            ByteBuffer[] buffers = new ByteBuffer[(int)planeCount];

                            for(int i=0;i<planeCount;i++)
                            {
                                Pointer baseAddress = IOSurfaceAPI.IOSurfaceGetBaseAddressOfPlane(ioSurfaceRef, i);

                                ByteBuffer byteBuffer = baseAddress.asByteBuffer(bytesPerRow[i] * pH);

                                buffers[i] = byteBuffer;
                            }

                            builder.setBuffers(buffers);
                        }

                        IOSurfaceAPI.IOSurfaceUnlock(ioSurfaceRef, IOSurfaceAPI.lockReadOnly, null);
                    }
                    else
                    {
                        // no readback: placeholder buffer
                        builder.setBuffers(ByteBuffer.wrap(new byte[1]));
                    }
                    
                    // This extra retain keeps the pixel buffer alive beyond the callback. The
                    // runnable given to setFlags releases it.
                    CVPixelBuffer.CVPixelBufferRetain(imageBuffer);
                    
                    builder.setFlags(() -> {CVPixelBuffer.CVPixelBufferRelease(imageBuffer);});
                    
                    MediaBuffer buffer = builder.create();
                    
                    // PriorityBlockingQueue is thread-safe, so the callback thread can add while
                    // decode peeks or polls.
                    frameQueue.add(buffer);
                }
                catch(Exception e)
                {
                    // Exceptions are logged, not thrown. The decoder invokes this callback, so
                    // they cannot reach decode's caller, and the frame is simply not queued.
                    log.error("Error executing VTDecompressionOutputCallback", e);
                }
            }
        };
        
        // Wraps the lambda as a native heap block. configure stores it in a field and dispose
        // releases it.
        Block<VTDecompressionOutputCallback> block = Block.heapBlock(callback);
        
        return block;
    }


    /**
     * For a non-null input, applies any resolution change, returns at most one queued frame and
     * then submits the input. A null input waits for in-flight frames and returns the earliest
     * queued one. Repeated null calls drain the queue one frame per call and return null once it
     * is empty.
     */
    @Override
    public MediaBuffer decode(MediaBuffer input)
    {
        MediaBuffer result = null;
        
        if(input != null)
        {
            DecodeResolution desiredOutput = getDecodeResolution().getValue();
            if(desiredOutput != scalingMode)
            {
                // reset
                scalingMode = desiredOutput;
                
                int targetWidth = stream.getWidth();
                int targetHeight = stream.getHeight();
                
                // FULL keeps the stream size, QUARTER halves both sides by falling through, and
                // HALF halves only the height. A 1920x1080 stream gives 1920x540 for HALF and
                // 960x540 for QUARTER.
                switch(desiredOutput)
                {
                    case FULL :
                        break;
                    case QUARTER : 
                        targetWidth = targetWidth / 2;
                        // fall through to half
                    case HALF :
                        targetHeight = targetHeight / 2;
                        break;
                }
                
                Map<CFStringRef, CFTypeRef<?>> scalingProps = new LinkedHashMap<>();
                
                scalingProps.put(CFBase.retain(VTDecompressionProperties.ResolutionKeyWidth), CFNumber.create(Integer.valueOf(targetWidth)));
                scalingProps.put(CFBase.retain(VTDecompressionProperties.ResolutionKeyHeight), CFNumber.create(Integer.valueOf(targetHeight)));
                
                CFDictionaryRef cfDictionaryRef = CFDictionary.create(scalingProps);
                try
                {
                    // The dictionary and its pairs are released whether or not setting the
                    // property succeeds.
                    VTSession.VTSessionSetProperty(this.session, VTDecompressionProperties.ReducedResolutionDecode, cfDictionaryRef);
                }
                finally
                {
                    CFBase.releaseAll(scalingProps);
                    CFBase.release(cfDictionaryRef);
                }
            }
            
            // Every input must carry Sample metadata, since its decode time gates frame release.
            Sample metadata = input.getMetadata(Sample.class);
            TimeValue decodeTime = metadata.getDecodeTime();
            
            TimeValue minOutputPts = readTimeValue();
                      
            // The head frame is released only when its pts is no later than both the input's
            // decode time and the session's minimum output pts. With decode time 10 and head pts
            // 12, it stays queued. The check runs before this input is submitted.
            MediaBuffer peek = frameQueue.peek();
            if(peek != null)
            {
                if(decodeTime.compare(peek.getPts()) < 0)
                {
                    // not yet reached by the decode time
                }
                else if(minOutputPts.compare(peek.getPts()) < 0)
                {
                    // before the minimum output timestamp
                }
                else
                {
                    result = frameQueue.poll();
                }
            }
            
            // Converted from the input MediaBuffer and released in the finally block after
            // submission.
            CMSampleBufferRef sampleBuffer = CMSampleBuffer.createSampleBuffer(input);
            
            // Out-slot for the decode info flags; it is freed afterwards without being read.
            Pointer infoFlagsOut = IntPointer.allocate().asPointer(VTDecodeInfoFlags.class);
            try
            {
                // decode asynchronously; decoded frames arrive through the output callback
                int returnCode =  VTDecompressionSession.VTDecompressionSessionDecodeFrame(this.session, 
                                                                                           sampleBuffer, 
                                                                                           VTDecodeFrameFlags.or(VTDecodeFrameFlags.kVTDecodeFrame_EnableAsynchronousDecompression), 
                                                                                           scalingMode == DecodeResolution.HALF ? IntPointer.of(new int[]{2}) : null, 
                                                                                           infoFlagsOut);
                
                // A nonzero status throws IllegalStateException, after the finally block has freed
                // the flags slot and the sample buffer.
                Preconditions.checkState(returnCode == 0, "VTDecompressionSessionDecodeFrame failed with status: " + returnCode);
            }
            finally
            {
                STDLib.free(infoFlagsOut);
                
                CFBase.release(sampleBuffer);
            }
        }
        else
        {
            // Blocks until every asynchronously submitted frame has passed through the callback,
            // so the queue holds all remaining output.
            VTDecompressionSession.VTDecompressionSessionWaitForAsynchronousFrames(session);
            
            MediaBuffer peek = frameQueue.poll();
            if(peek != null)
            {
                result = peek;
            }
        }
        
        return result;
    }
    

    @Override
    public List<DecodeResolution> getSupportedResolutions()
    {
        // These are the three values handled by the scaling switch in decode.
        return ImmutableList.of(DecodeResolution.FULL, DecodeResolution.HALF, DecodeResolution.QUARTER);
    }


    @Override
    public Attribute2<DecodeResolution> getDecodeResolution()
    {
        return super.getDecodeResolution();
    }


    /**
     * Copies the session's minimum output presentation timestamp as a CFDictionary and converts it
     * to a TimeValue. Being a copy, the dictionary is owned here and released in finally.
     */
    private TimeValue readTimeValue()
    {
        Pointer minOutputHandle = STDLib.calloc(1L, Library.pointerSize).asPointer(CFDictionaryRef.class);
        
        CFDictionaryRef cfDictionaryRef = null;
        try
        {
            VTSession.VTSessionCopyProperty(session, VTDecompressionProperties.MinOutputPresentationTimeStamp, CFBase.kCFAllocatorDefault, minOutputHandle);
            
            cfDictionaryRef = (CFDictionaryRef)minOutputHandle.get();
            
            TimeValue timeValue = CMTime.toTimeValue(cfDictionaryRef);
            
            return timeValue;
        }
        finally
        {
            STDLib.free(minOutputHandle);
            CFBase.release(cfDictionaryRef);
        }
    }
    

    /**
     * A missing property gives false, because the reference is null-checked before
     * CFBooleanGetValue. The copied boolean is released afterwards.
     */
    private boolean queryHardwareAccelerated()
    {
        Pointer accelerateHandle = STDLib.calloc(1L, Library.pointerSize).asPointer(CFBooleanRef.class);
        
        CFBooleanRef cfBooleanRef = null;
        try
        {
            VTSession.VTSessionCopyProperty(session, VTDecompressionProperties.UsingHardwareAcceleratedVideoDecoder, CFBase.kCFAllocatorDefault, accelerateHandle);
            
            cfBooleanRef = (CFBooleanRef)accelerateHandle.get();
            
            return cfBooleanRef != null && CFNumber.CFBooleanGetValue(cfBooleanRef);
        }
        finally
        {
            STDLib.free(accelerateHandle);
            
            CFBase.release(cfBooleanRef);
        }
    }


	@Override
	public void dispose()
	{
	    // When configure fails before a session exists, this guard skips reset and invalidation.
	    // With a session, pending frames are awaited and released before it is invalidated and
	    // released.
	    if(session != null)
	    {
	        reset();
	        
    	    VTDecompressionSession.VTDecompressionSessionInvalidate(session);
    	    CFBase.release(session);
	    }
	    
	    CFBase.release(formatDescription);
	    
	    if(outputCallback != null)
	    {
	        outputCallback.release();
	    }
	}


    @Override
    public void reset()
    {
        // Waiting first ensures the callback adds nothing after the drain. Each drained buffer is
        // then released.
        VTDecompressionSession.VTDecompressionSessionWaitForAsynchronousFrames(session);
        
        ArrayList<MediaBuffer> dst = new ArrayList<>();
        frameQueue.drainTo(dst);
        
        dst.forEach(b->b.release());
    }
}
