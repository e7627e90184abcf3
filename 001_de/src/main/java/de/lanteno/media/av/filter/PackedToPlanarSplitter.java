/*
 * Splits interleaved (packed) audio into one buffer per channel, copying sampleSize bytes at a
 * time from the input, in channel order, into newly allocated buffers.
 */
package de.lanteno.media.av.filter;

import com.google.common.base.Preconditions;

import de.lanteno.memory.Allocator;

import java.nio.ByteBuffer;

public class PackedToPlanarSplitter {

	private final int sampleSize;
	private final int channels;
	private Allocator allocator;

	public PackedToPlanarSplitter(int sampleSize, int channels) {
		this.sampleSize = sampleSize;
		this.channels = channels;
	}

	/**
	 * Reads with relative gets from the input's current position and treats its limit as the byte
	 * count. setAllocator must be called first unless channels is 1, in which case the input
	 * itself is returned.
	 */
	public ByteBuffer[] split(ByteBuffer byteBuffer) {

		if (byteBuffer == null)
			return null;

		if (channels == 1) {
			return new ByteBuffer[] { byteBuffer };
		}

		int limit = byteBuffer.limit();

		checkLimit(byteBuffer, limit);

		ByteBuffer[] result = new ByteBuffer[channels];
		for (int i = 0; i < channels; i++) {
			result[i] = allocator.allocate(limit / channels);
		}

		// With sampleSize 2 and channels 2, the bytes a b c d e f g h become a b e f for channel 0
		// and c d g h for channel 1.
		for (int i = 0; i < limit; i += (sampleSize * channels)) {
			for (int j = 0; j < result.length; j++) {
				for (int k = 0; k < sampleSize; k++) {
					result[j].put(byteBuffer.get());
				}
			}
		}

		for (int i = 0; i < result.length; i++) {
			result[i].flip();
		}

		return result;
	}

	private void checkLimit(ByteBuffer buffer, int limit) {
		Preconditions.checkState((limit % sampleSize) == 0, "data not multiple of " + sampleSize + " (was " + limit + ")");
		Preconditions.checkState((limit % channels) == 0, "data not multiple of " + channels + " (was " + limit + ")");
	}

	public void setAllocator(Allocator allocator) {
		this.allocator = allocator;
	}

}
