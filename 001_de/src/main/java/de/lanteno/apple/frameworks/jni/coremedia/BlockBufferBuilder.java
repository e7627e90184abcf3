package de.lanteno.apple.frameworks.jni.coremedia;

import de.lanteno.apple.frameworks.jni.coremedia.CMBlockBuffer.CMBlockBufferRef;
import de.lanteno.jni.Pointer;
import de.lanteno.media.av.MediaBufferBuilder;

import java.nio.ByteBuffer;

/**
 * A media buffer builder whose data is copied out of a CoreMedia block buffer.
 */
public class BlockBufferBuilder extends MediaBufferBuilder {

	/**
	 * Copies the block buffer's bytes into a new direct buffer, so the media buffer does not
	 * depend on the block buffer, which the caller still releases.
	 */
	public BlockBufferBuilder withDataBuffer(CMBlockBufferRef blockBuffer) {
		int length = (int) CMBlockBuffer.CMBlockBufferGetDataLength(blockBuffer);
		ByteBuffer data = ByteBuffer.allocateDirect(length);
		int status = CMBlockBuffer.CMBlockBufferCopyDataBytes(blockBuffer, 0L, length, Pointer.fromByteBuffer(data));
		if (status != 0) {
			throw new IllegalStateException("CMBlockBufferCopyDataBytes failed: " + status);
		}
		setBuffers(data);
		return this;
	}
}
