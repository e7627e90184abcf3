/*
 * Interleaves per-channel audio planes into one packed buffer, taking bytesPerSample bytes from
 * each channel in turn.
 */
package de.lanteno.media.av.filter;

import com.google.common.base.Preconditions;

import de.lanteno.memory.Allocator;

import java.nio.ByteBuffer;

public class PlanarToPackedMerger {

	private final int bytesPerSample;

	private Allocator allocator;

	public PlanarToPackedMerger(int bytesPerSample) {
		this.bytesPerSample = bytesPerSample;
	}

	/**
	 * Empty input gives null, and a single channel is returned as is, so callers compare the
	 * result with the input to know whether it was allocated. Otherwise setAllocator must have
	 * been called. Relative gets advance each channel buffer's position.
	 */
	public ByteBuffer merge(ByteBuffer[] channels) {

		if (channels.length == 0)
			return null;

		if (channels.length == 1) {
			return channels[0];
		}

		int limit = channels[0].limit();

		checkBuffers(channels, limit);

		ByteBuffer result = allocator.allocate(limit * channels.length);

		// Holds one frame: with bytesPerSample 2 and 3 channels, that is six bytes, one sample
		// from each channel in order.
		byte[] store = new byte[bytesPerSample * channels.length];

		for (int i = 0; i < limit; i += bytesPerSample) {
			for (int j = 0; j < channels.length; j++) {
				channels[j].get(store, j * bytesPerSample, bytesPerSample);
			}
			result.put(store);
		}

		result.flip();

		return result;
	}

	private void checkBuffers(ByteBuffer[] channels, int limit) {
		Preconditions.checkState((limit % bytesPerSample) == 0, "data not multiple of " + bytesPerSample + " (was " + limit + ")");
		for (int i = 1; i < channels.length; i++) {
			Preconditions.checkState(channels[i].limit() == limit, "byte buffer " + i + " has different limit, expected " + limit + ", was " + channels[i].limit());
		}
	}

	public void setAllocator(Allocator allocator) {
		this.allocator = allocator;
	}
}
