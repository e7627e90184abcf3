package de.lanteno.apple.frameworks.jni.videotoolbox;

import de.lanteno.apple.frameworks.jni.corefoundation.CFBase.CFAllocatorRef;
import de.lanteno.apple.frameworks.jni.corefoundation.CFDictionary.CFDictionaryRef;
import de.lanteno.apple.frameworks.jni.coremedia.CMFormatDescription.CMVideoFormatDescriptionRef;
import de.lanteno.apple.frameworks.jni.coremedia.CMSampleBuffer.CMSampleBufferRef;
import de.lanteno.apple.frameworks.jni.coremedia.CMTimeHeader.CMTime;
import de.lanteno.apple.frameworks.jni.corevideo.CVPixelBuffer.CVPixelBufferRef;
import de.lanteno.jni.Block;
import de.lanteno.jni.Library;
import de.lanteno.jni.NativeAlias;
import de.lanteno.jni.NativeClass;
import de.lanteno.jni.NativeLibrary;
import de.lanteno.jni.Pointer;
import de.lanteno.jni.PlatformTarget;

/**
 * Decompression session functions of VideoToolbox.
 */
@NativeLibrary("AppleFrameworks")
@PlatformTarget("VideoToolbox/VTDecompressionSession.h")
public class VTDecompressionSession extends Library {

    static {
        // Loaded during class initialisation, which runs before the first call of any static
        // native method here, so every native is bound before use.
        loadLibraries(VTDecompressionSession.class);
    }

    /**
     * Creates a session for decompressing video frames.
     *
     * @param allocator The CFAllocator to be used when creating the decompression session. Pass kCFAllocatorDefault to use the default allocator.
     * @param videoFormatDescription Describes the source video frames.
     * @param videoDecoderSpecification If present, specifies a particular video decoder that must be used.
     * @param destinationImageBufferAttributes Attributes of the pixel buffers created for the decoded frames.
     * @param outputCallback Called as each frame completes decoding.
     * @param decompressionSessionOut Points to a place to store the new decompression session.
     * @return If the session is successfully created, returns noErr. See VTDecompressionSession.h for return values.
     */
    public static native int VTDecompressionSessionCreate_b(CFAllocatorRef allocator, CMVideoFormatDescriptionRef videoFormatDescription, CFDictionaryRef videoDecoderSpecification, CFDictionaryRef destinationImageBufferAttributes, Block<VTDecompressionOutputCallback> outputCallback, Pointer<VTDecompressionSessionRef> decompressionSessionOut);

    /**
     * With kVTDecodeFrame_EnableAsynchronousDecompression set, this callback may run after
     * VTDecompressionSessionDecodeFrame returns and on another thread. When
     * kVTDecodeInfo_FrameDropped is set in infoFlags, imageBuffer is null, so check the flag
     * before touching the buffer.
     */
    @NativeClass
    public static interface VTDecompressionOutputCallback {

        /**
         * Decompressed frame handler callback.
         *
         * @param decompressionOutputRefCon The reference value of the output callback.
         * @param status The status of the decompression operation.
         * @param infoFlags Contains information about the asynchronous operation.
         * @param imageBuffer A pixel buffer containing the decompressed frame. If you need to retain the image buffer beyond the scope of this callback then you must retain it explicitly.
         * @param presentationTimeStamp The presentation timestamp of the frame.
         * @param presentationDuration The presentation duration of the frame.
         */
        public void vtDecompressionOutput(@NativeAlias(name = "void*") Pointer<Void> decompressionOutputRefCon, int status, @NativeAlias(name = "VTDecodeInfoFlags") int infoFlags, CVPixelBufferRef imageBuffer, CMTime presentationTimeStamp, CMTime presentationDuration);
    }

    @PlatformTarget("VideoToolbox/VTDecompressionSession.h")
    public static class VTDecompressionSessionRef extends VTSession.VTSessionRef<VTDecompressionSessionRef> {

        /**
         * The constructor is private, so code outside this class can only get a wrapper through
         * ofPeer.
         */
        private VTDecompressionSessionRef(long peer) {
            super(peer, VTDecompressionSessionRef.class);
        }

        /**
         * Each call creates a new wrapper, so two wrappers may hold the same peer. The peer is
         * passed through unchanged to the VTSessionRef constructor.
         */
        public static VTDecompressionSessionRef ofPeer(long peer) {
            return new VTDecompressionSessionRef(peer);
        }
    }

    /**
     * Decompresses a video frame.
     *
     * @param session The decompression session to use to perform the decoding.
     * @param sampleBuffer The compressed video data to be decoded.
     * @param decodeFlags Flags from VTDecodeFrameFlags. Pass 0 if you do not want to enable any of them.
     * @param sourceFrameRefCon Your application can use this value for whatever it wants. The value is passed to the output callback.
     * @param infoFlagsOut Receives information about the decode operation.
     * @return Returns noErr if the frame is successfully decompressed.
     */
    public static native int VTDecompressionSessionDecodeFrame(VTDecompressionSessionRef session, CMSampleBufferRef sampleBuffer, @NativeAlias(name = "VTDecodeFrameFlags") int decodeFlags, @NativeAlias(name = "void*") Pointer<?> sourceFrameRefCon, Pointer<VTErrors.VTDecodeInfoFlags> infoFlagsOut);

    /**
     * Waits for outstanding decode requests to complete.
     *
     * @param session The decompression session.
     * @return Returns noErr if the session completes successfully. See VTDecompressionSession.h for return values.
     */
    public static native int VTDecompressionSessionWaitForAsynchronousFrames(VTDecompressionSessionRef session);

    /**
     * Tears down a decompression session.
     *
     * @param session The decompression session.
     */
    public static native void VTDecompressionSessionInvalidate(VTDecompressionSessionRef session);

    /**
     * Copies a black pixel buffer from the decompressor.
     *
     * @param session The decompression session.
     * @param pixelBufferOut The black pixel buffer.
     * @return Returns noErr if the session completes successfully. See VTDecompressionSession.h for return values.
     */
    public static native int VTDecompressionSessionCopyBlackPixelBuffer(VTDecompressionSessionRef session, Pointer<CVPixelBufferRef> pixelBufferOut);
}
