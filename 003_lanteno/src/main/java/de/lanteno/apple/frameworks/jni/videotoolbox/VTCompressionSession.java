/*
 * Binds the VideoToolbox calls that create, prime, feed, flush and invalidate a compression
 * session, plus three decompression-session calls, with a typed wrapper for the session reference
 * and a callback interface for encoded output. The static block loads the native library before
 * any call. The int results are OSStatus codes, 0 meaning success, and created or copied objects
 * come back through Pointer out-parameters. A session is used in order: create, optionally
 * prepare, encode frames, complete frames, then invalidate.
 */
package de.lanteno.apple.frameworks.jni.videotoolbox;

import de.lanteno.apple.frameworks.jni.corefoundation.CFBase;
import de.lanteno.apple.frameworks.jni.corefoundation.CFDictionary;
import de.lanteno.apple.frameworks.jni.coremedia.CMFormatDescription;
import de.lanteno.apple.frameworks.jni.coremedia.CMSampleBuffer;
import de.lanteno.apple.frameworks.jni.coremedia.CMTimeHeader;
import de.lanteno.apple.frameworks.jni.corevideo.CVImageBuffer;
import de.lanteno.apple.frameworks.jni.corevideo.CVPixelBuffer;
import de.lanteno.apple.frameworks.jni.corevideo.CVPixelBufferPool;
import de.lanteno.jni.Block;
import de.lanteno.jni.IntPointer;
import de.lanteno.jni.Library;
import de.lanteno.jni.NativeAlias;
import de.lanteno.jni.NativeClass;
import de.lanteno.jni.NativeLibrary2;
import de.lanteno.jni.PlatformTarget;
import de.lanteno.jni.Pointer;

@NativeLibrary2(name = "AppleFrameworks")
@PlatformTarget(name = "VideoToolbox/VTCompressionSession.h")
public class VTCompressionSession extends Library {

    static {
        loadLibraries(VTCompressionSession.class);
    }

    @PlatformTarget(name = "VideoToolbox/VTCompressionSession.h")
    public static class VTCompressionSessionRef extends VTSession.VTSessionRef<VTCompressionSessionRef> {
        /**
         * Private, so ofPeer is the only way to wrap an address.
         */
        private VTCompressionSessionRef(long address) {
            super(address, VTCompressionSessionRef.class);
        }
        public static VTCompressionSessionRef ofPeer(long address) {
            return new VTCompressionSessionRef(address);
        }
    }

    /**
     * On status 0 the new session is written to compressionSessionOut; width and height are in
     * pixels, and each encoded frame is delivered through outputCallback.
     */
    public static native int VTCompressionSessionCreate_b(
            CFBase.CFAllocatorRef allocator,
            int width,
            int height,
            CMFormatDescription.CMVideoCodecType codecType,
            CFDictionary.CFDictionaryRef encoderSpecification,
            CFDictionary.CFDictionaryRef sourceImageBufferAttributes,
            CFBase.CFAllocatorRef compressedDataAllocator,
            Block<VTCompressionOutputCallback> outputCallback,
            Pointer<VTCompressionSessionRef> compressionSessionOut
    );

    /**
     * Call after completing frames; once invalidated, the session must not be used again.
     */
    public static native void VTCompressionSessionInvalidate(
            VTCompressionSessionRef session
    );

    /**
     * Follows the Core Foundation get rule: the caller does not own the returned pool.
     */
    public static native CVPixelBufferPool.CVPixelBufferPoolRef VTCompressionSessionGetPixelBufferPool(
            VTCompressionSessionRef session
    );

    /**
     * Optional; lets the encoder allocate its resources before the first frame instead of during
     * it.
     */
    public static native int VTCompressionSessionPrepareToEncodeFrames(
            VTCompressionSessionRef session
    );

    /**
     * sourceFrameRefcon is handed back unchanged to the output callback for this frame, and
     * frameProperties may carry keyEncodeForceKeyFrame.
     */
    public static native int VTCompressionSessionEncodeFrame(
            VTCompressionSessionRef session,
            CVImageBuffer.CVImageBufferRef imageBuffer,
            CMTimeHeader.CMTime presentationTimeStamp,
            CMTimeHeader.CMTime duration,
            CFDictionary.CFDictionaryRef frameProperties,
            @NativeAlias(name = "void*") Pointer<Void> sourceFrameRefcon,
            @NativeAlias(name = "VTEncodeInfoFlags*") IntPointer infoFlagsOut
    );

    public static native int VTDecompressionSessionDecodeFrame(
            VTDecompressionSession.VTDecompressionSessionRef   session,
            CMSampleBuffer.CMSampleBufferRef     sampleBuffer,
            @NativeAlias(name = "VTDecodeFrameFlags")  int  decodeFlags,
            @NativeAlias(name = "void*") Pointer<Void>     sourceFrameRefcon,
            Pointer<VTErrors.VTDecodeInfoFlags> infoFlagsOut);

    public static native int VTDecompressionSessionWaitForAsynchronousFrames(
            VTDecompressionSession.VTDecompressionSessionRef   session
    );

    /**
     * Follows the copy rule, so the caller owns the buffer written to pixelBufferOut.
     */
    public static native int VTDecompressionSessionCopyBlackPixelBuffer(
            VTDecompressionSession.VTDecompressionSessionRef   session,
            Pointer<CVPixelBuffer.CVPixelBufferRef>    pixelBufferOut
    );



    /**
     * Forces out every frame up to the given time stamp; an invalid CMTime completes all pending
     * frames.
     */
    public static native int VTCompressionSessionCompleteFrames(
            VTCompressionSessionRef session,
            CMTimeHeader.CMTime            completeUntilPresentationTimeStamp
            );

    @NativeClass
    public interface VTCompressionOutputCallback {

        /**
         * A nonzero status means encoding failed for that frame, and sampleBuffer may then be
         * null.
         */
        void callback(
                @NativeAlias(name = "void*") Pointer<?> sourceFrameRefcon,
                int status,
                @NativeAlias(name = "VTEncodeInfoFlags") int infoFlags,
                CMSampleBuffer.CMSampleBufferRef sampleBuffer
        );
    }

}
