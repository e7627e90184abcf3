/*
 * Binds VideoToolbox compression-session calls to Java static native methods, along with a few
 * decompression-session calls that take a VTDecompressionSessionRef. VTCompressionSessionCreate_b
 * creates a session and writes a VTCompressionSessionRef into its out pointer. Encoded output goes
 * to the VTCompressionOutputCallback block. That same ref is then passed to the prepare, encode,
 * complete and invalidate calls in that order. Each int result is a VideoToolbox status code, not
 * a count or handle.
 */
package de.lanteno.apple.frameworks.jni.videotoolbox;

import de.lanteno.apple.frameworks.jni.corefoundation.CFBase;
import de.lanteno.apple.frameworks.jni.corefoundation.CFDictionary;
import de.lanteno.apple.frameworks.jni.coremedia.CMFormatDescription;
import de.lanteno.apple.frameworks.jni.coremedia.CMSampleBuffer;
import de.lanteno.apple.frameworks.jni.coremedia.CMTimeHeader;
import de.lanteno.apple.frameworks.jni.corevideo.CVImageBuffer$CVImageBufferRef;
import de.lanteno.apple.frameworks.jni.corevideo.CVPixelBuffer;
import de.lanteno.apple.frameworks.jni.corevideo.CVPixelBufferPool$CVPixelBufferPoolRef;
import de.lanteno.jni.Block;
import de.lanteno.jni.IntPointer;
import de.lanteno.jni.Library;
import de.lanteno.jni.Pointer;
import de.lanteno.jni.NativeLibrary;
import de.lanteno.jni.NativeType;
import de.lanteno.jni.Include;
import de.lanteno.jni.Callback;

@NativeLibrary(value = "AppleFrameworks")
@Include(value = "VideoToolbox/VTCompressionSession.h")
public class VTCompressionSession extends Library {

	static {
		// Java runs this initializer before the first call to any static native method of the
		// class, so Library.register always sees the class before a binding is used.
		Library.register(VTCompressionSession.class);
	}

	/**
	 * The int returned is a status; the new session ref is read from compressionSessionOut after
	 * the call, and the block is then invoked for each frame the encoder emits.
	 */
	public static native int VTCompressionSessionCreate_b(
				CFBase.CFAllocatorRef allocator, 
				int			   width, 
				int			   height, 
				CMFormatDescription.CMVideoCodecType codecType, 
				CFDictionary.CFDictionaryRef encoderSpecification,
				CFDictionary.CFDictionaryRef sourceImageBufferAttributes, 
				CFBase.CFAllocatorRef  compressedDataAllocator, 
				Block<VTCompressionOutputCallback> outputCallback, 
				Pointer<VTCompressionSessionRef> compressionSessionOut
			);

	public static native void VTCompressionSessionInvalidate(VTCompressionSessionRef sessionRef);

	/**
	 * The name follows the Core Foundation Get rule, so the caller does not own the returned pool.
	 */
	public static native CVPixelBufferPool$CVPixelBufferPoolRef VTCompressionSessionGetPixelBufferPool(VTCompressionSessionRef sessionRef);

	/**
	 * An optional step between create and the first EncodeFrame that lets the encoder set itself
	 * up ahead of time; returns a status.
	 */
	public static native int VTCompressionSessionPrepareToEncodeFrames(VTCompressionSessionRef sessionRef);

	/**
	 * Submits one image with its presentation time and duration; encoded output arrives later
	 * through the session's callback, and infoFlagsOut receives VTEncodeInfoFlags bits as a plain
	 * int.
	 */
	public static native int VTCompressionSessionEncodeFrame(
			VTCompressionSessionRef sessionRef, 
			CVImageBuffer$CVImageBufferRef imageBuffer, 
			CMTimeHeader.CMTime presentationTimeStamp,
			CMTimeHeader.CMTime duration,
			CFDictionary.CFDictionaryRef frameProperties,
			@NativeType(value="void*") Pointer<Void> sourceFrameRefcon, 
			@NativeType(value="VTEncodeInfoFlags*") IntPointer infoFlagsOut
			);

	public static native int VTDecompressionSessionDecodeFrame(
			VTDecompressionSession.VTDecompressionSessionRef sessionRef, 
			CMSampleBuffer.CMSampleBufferRef sampleBufferRef,
			@NativeType(value = "VTDecodeFrameFlags") int decodeFlags, 
			@NativeType(value = "void*") Pointer<Void> sourceFrameRefcon, 
			Pointer<VTErrors.VTDecodeInfoFlags> infoFlagsOut);

	public static native int VTDecompressionSessionWaitForAsynchronousFrames(VTDecompressionSession.VTDecompressionSessionRef sessionRef);
	
	public static native int VTDecompressionSessionCopyBlackPixelBuffer(
			VTDecompressionSession.VTDecompressionSessionRef sessionRef,
			Pointer<CVPixelBuffer.CVPixelBufferRef> pixelBufferOut);

	/**
	 * Makes the encoder emit pending frames up to the given presentation time, so frames it still
	 * buffers reach the callback before the session is invalidated.
	 */
	public static native int VTCompressionSessionCompleteFrames(VTCompressionSessionRef sessionRef, CMTimeHeader.CMTime completeUntilPresentationTimeStamp);

    @Callback
    public interface VTCompressionOutputCallback {

    	/**
    	 * infoFlags carries VTEncodeInfoFlags bits as an int; read sampleBuffer only when status
    	 * reports success.
    	 */
    	void callback(@NativeType(value="void*") Pointer<?> outputCallbackRefCon, int status, @NativeType(value="VTEncodeInfoFlags") int infoFlags, CMSampleBuffer.CMSampleBufferRef sampleBuffer);
    }

    @Include(value = "VideoToolbox/VTCompressionSession.h")
    public static class VTCompressionSessionRef extends VTSession.VTSessionRef<VTCompressionSessionRef> {

    	/**
    	 * Private, so refs are built only through ofPeer, which passes the raw native address
    	 * straight to VTSessionRef with this class as the type token.
    	 */
    	private VTCompressionSessionRef(long peerRef) {
    		super(peerRef, VTCompressionSessionRef.class);
    	}

    	public static VTCompressionSessionRef ofPeer(long peerRef) {
    		return new VTCompressionSessionRef(peerRef);
    	}
    }
}
