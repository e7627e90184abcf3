package de.lanteno.apple.frameworks.jni.coremedia;

import de.lanteno.apple.frameworks.jni.corefoundation.CFBase;
import de.lanteno.jni.Include;
import de.lanteno.jni.Library;
import de.lanteno.jni.NativeExport;
import de.lanteno.jni.NativeLibrary;
import de.lanteno.jni.LongPointer;
import de.lanteno.jni.Pointer;
import de.lanteno.jni.SizeOf;
import de.lanteno.jni.Struct;
import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.av.pipeline.StreamConfig;

/**
 * CoreMedia sample buffers: the coded packets handed to a decompression session.
 */
@NativeLibrary(value = "AppleFrameworks")
@Include(value = "CoreMedia/CMSampleBuffer.h")
public class CMSampleBuffer extends Library {

	static {
		Library.register(CMSampleBuffer.class);
	}

	/**
	 * A sample buffer over the packet's bytes (CMBlockBufferCreateWithMemoryBlock and
	 * CMSampleBufferCreate with the packet's size and its presentation and decode times). The
	 * caller releases it with CFBase.release.
	 */
	@NativeExport
	public static native CMSampleBufferRef createSampleBuffer(MediaBuffer packet);

	/** A Get call: the block buffer holding the sample's data belongs to the sample buffer. */
	public static native CMBlockBuffer.CMBlockBufferRef CMSampleBufferGetDataBuffer(CMSampleBufferRef sampleBuffer);

	/** The sample's presentation time; the caller frees the returned CMTime. */
	public static native CMTimeHeader.CMTime CMSampleBufferGetPresentationTimeStamp(CMSampleBufferRef sampleBuffer);

	/** The sample's decode time, invalid when it equals the presentation time; freed by the caller. */
	public static native CMTimeHeader.CMTime CMSampleBufferGetDecodeTimeStamp(CMSampleBufferRef sampleBuffer);

	/** The sample's duration; the caller frees the returned CMTime. */
	public static native CMTimeHeader.CMTime CMSampleBufferGetDuration(CMSampleBufferRef sampleBuffer);

	/**
	 * A sample buffer for the muxer: the packet's bytes with its times in the stream's configured
	 * time base. The caller releases it with CFBase.release.
	 */
	@NativeExport
	public static native CMSampleBufferRef fromMediaBuffer(MediaBuffer packet, StreamConfig config);

	/** CMSampleBufferCreate; the new buffer is stored in sampleBufferOut, the status returned. */
	public static native int CMSampleBufferCreate(CFBase.CFAllocatorRef allocator, CMBlockBuffer.CMBlockBufferRef dataBuffer,
			boolean dataReady, Pointer<?> makeDataReadyCallback, Pointer<?> makeDataReadyRefcon,
			CFBase.CFTypeRef formatDescription, long numSamples, long numSampleTimingEntries,
			Pointer<CMSampleTimingInfo> sampleTimingArray, long numSampleSizeEntries, LongPointer sampleSizeArray,
			Pointer<CMSampleBufferRef> sampleBufferOut);

	/** The duration and the presentation and decode times of a sample. */
	@Include(value = "CoreMedia/CMSampleBuffer.h")
	public static class CMSampleTimingInfo extends Struct<CMSampleTimingInfo> {

		public static final long SIZEOF = SIZEOF();

		private CMSampleTimingInfo(long address) {
			super(address);
		}

		public native void duration(CMTimeHeader.CMTime value);

		public native void presentationTimeStamp(CMTimeHeader.CMTime value);

		public native void decodeTimeStamp(CMTimeHeader.CMTime value);

		@SizeOf
		private static native long SIZEOF();
	}

	@Include(value = "CoreMedia/CMSampleBuffer.h")
	public static class CMSampleBufferRef extends CFBase.CFTypeRef<CMSampleBufferRef> {

		private CMSampleBufferRef(long peerRef) {
			super(peerRef, CMSampleBufferRef.class);
		}
	}
}
