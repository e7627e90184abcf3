/*
 * Binds the VideoToolbox decompression-session lifecycle to Java static natives.
 * VTDecompressionSessionCreate_b builds a session from a video format description and writes it
 * into sessionOut. DecodeFrame then feeds sample buffers, and decoded images come back through the
 * VTDecompressionOutputCallback block. WaitForAsynchronousFrames drains queued work before
 * Invalidate ends the session, and each int result is a status code.
 */
package de.lanteno.apple.frameworks.jni.videotoolbox;

import de.lanteno.apple.frameworks.jni.corefoundation.CFBase;
import de.lanteno.apple.frameworks.jni.corefoundation.CFDictionary;
import de.lanteno.apple.frameworks.jni.coremedia.CMFormatDescription;
import de.lanteno.apple.frameworks.jni.coremedia.CMSampleBuffer;
import de.lanteno.apple.frameworks.jni.corevideo.CVPixelBuffer;
import de.lanteno.jni.Block;
import de.lanteno.jni.Library;
import de.lanteno.jni.Pointer;
import de.lanteno.jni.NativeLibrary;
import de.lanteno.jni.NativeType;
import de.lanteno.jni.Include;
import de.lanteno.apple.frameworks.jni.coremedia.CMTimeHeader;
import de.lanteno.jni.Callback;

@NativeLibrary(value = "AppleFrameworks")
@Include(value = "VideoToolbox/VTDecompressionSession.h")
public class VTDecompressionSession extends Library {

	static {
		Library.register(VTDecompressionSession.class);
	}

	public static native int VTDecompressionSessionCreate_b(
			CFBase.CFAllocatorRef allocator,
			CMFormatDescription.CMVideoFormatDescriptionRef videoFormatDescription,
			CFDictionary.CFDictionaryRef decoderSpecification,
			CFDictionary.CFDictionaryRef destinationImageBufferAttributes,
			Block<VTDecompressionOutputCallback> outputCallback,
			Pointer<VTDecompressionSessionRef> sessionOut
	);

	/**
	 * decodeFlags is a bit set that can be built with VTErrors.VTDecodeFrameFlags.or; infoFlagsOut
	 * reports VTDecodeInfoFlags, such as whether the frame ran asynchronously or was dropped.
	 */
	public static native int VTDecompressionSessionDecodeFrame(
			VTDecompressionSessionRef sessionRef,
			CMSampleBuffer.CMSampleBufferRef sampleBuffer,
			@NativeType(value = "VTDecodeFrameFlags") int decodeFlags,
			@NativeType(value = "void*") Pointer<?> sourceFrameRefcon,
			Pointer<VTErrors.VTDecodeInfoFlags> infoFlagsOut);

	/**
	 * Blocks until frames queued under asynchronous decompression have reached the callback; call
	 * it before Invalidate when that flag was used.
	 */
	public static native int VTDecompressionSessionWaitForAsynchronousFrames(VTDecompressionSessionRef sessionRef);

	public static native void VTDecompressionSessionInvalidate(VTDecompressionSessionRef sessionRef);

	/**
	 * Under the Copy rule, the buffer written to pixelBufferOut belongs to the caller.
	 */
	public static native int VTDecompressionSessionCopyBlackPixelBuffer(
			VTDecompressionSessionRef sessionRef,
			Pointer<CVPixelBuffer.CVPixelBufferRef> pixelBufferOut);

    @Callback
    public interface VTDecompressionOutputCallback {
    	/**
    	 * imageBuffer holds the decoded frame with its presentation time and duration; infoFlags
    	 * carries VTDecodeInfoFlags bits, which can be tested with isSet.
    	 */
    	void callback(@NativeType(value = "void*") Pointer<Void> outputCallbackRefCon,
    				  int status, @NativeType(value = "VTDecodeInfoFlags") int infoFlags, CVPixelBuffer.CVPixelBufferRef imageBuffer,
    				  CMTimeHeader.CMTime presentationTimeStamp, CMTimeHeader.CMTime presentationDuration);
    }

    @Include(value = "VideoToolbox/VTDecompressionSession.h")
    public static class VTDecompressionSessionRef extends VTSession.VTSessionRef<VTDecompressionSessionRef> {

    	/**
    	 * Only ofPeer creates refs, wrapping a native address with this class as the type token.
    	 */
    	private VTDecompressionSessionRef(long peerRef) {
    		super(peerRef, VTDecompressionSessionRef.class);
    	}

    	public static VTDecompressionSessionRef ofPeer(long peerRef) {
    		return new VTDecompressionSessionRef(peerRef);
    	}
    }
}
