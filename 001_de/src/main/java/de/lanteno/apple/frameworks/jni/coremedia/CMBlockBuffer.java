package de.lanteno.apple.frameworks.jni.coremedia;

import de.lanteno.apple.frameworks.jni.corefoundation.CFBase;
import de.lanteno.jni.Include;
import de.lanteno.jni.IntEnum;
import de.lanteno.jni.JNI;
import de.lanteno.jni.Library;
import de.lanteno.jni.NativeLibrary;
import de.lanteno.jni.Pointer;

/**
 * CoreMedia block buffers: the memory that holds a sample buffer's data.
 */
@NativeLibrary(value = "AppleFrameworks")
@Include(value = "CoreMedia/CMBlockBuffer.h")
public class CMBlockBuffer extends Library {

	static {
		Library.register(CMBlockBuffer.class);
	}

	/**
	 * A block buffer over memoryBlock, or over a block of blockLength bytes the block allocator
	 * provides when memoryBlock is null; stored in blockBufferOut, the status returned.
	 */
	public static native int CMBlockBufferCreateWithMemoryBlock_b(CFBase.CFAllocatorRef structureAllocator,
			Pointer<?> memoryBlock, long blockLength, CFBase.CFAllocatorRef blockAllocator, Pointer<?> customBlockSource,
			long offsetToData, long dataLength, int flags, Pointer<CMBlockBufferRef> blockBufferOut);

	/** Copies dataLength bytes from source into the block buffer at the offset; returns the status. */
	public static native int CMBlockBufferReplaceDataBytes(Pointer<?> sourceBytes, CMBlockBufferRef destinationBuffer,
			long offsetIntoDestination, long dataLength);

	/** The number of data bytes in the block buffer. */
	public static native long CMBlockBufferGetDataLength(CMBlockBufferRef blockBuffer);

	/** Copies length bytes from offset of the block buffer to destination; returns the status. */
	public static native int CMBlockBufferCopyDataBytes(CMBlockBufferRef blockBuffer, long offset, long length,
			Pointer<?> destination);

	@Include(value = "CoreMedia/CMBlockBuffer.h")
	public static class CMBlockBufferRef extends CFBase.CFTypeRef<CMBlockBufferRef> {

		private CMBlockBufferRef(long peerRef) {
			super(peerRef, CMBlockBufferRef.class);
		}
	}

	@Include(value = "CoreMedia/CMBlockBuffer.h")
	public enum CMBlockBufferFlags implements IntEnum<CMBlockBufferFlags> {
		kCMBlockBufferAssureMemoryNowFlag;

		@Override
		public native int value();

		public static CMBlockBufferFlags fromValue(int value) {
			return JNI.enumFromValue(value, values());
		}
	}
}
