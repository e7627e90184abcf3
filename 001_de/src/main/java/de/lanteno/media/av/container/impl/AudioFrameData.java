/*
 * Plain holder of an audio chunk's sample count, per-sample sizes and trim duration, which
 * AudioFrameBuilder writes through package-private fields.
 */
package de.lanteno.media.av.container.impl;

import de.lanteno.media.av.streams.ChunkIndex;
import de.lanteno.media.av.time.TimeValue;

import java.util.Arrays;

public class AudioFrameData implements ChunkIndex {
	
	long numSamples;
	/**
	 * Null until set; the getter returns this array itself, not a copy.
	 */
	long[] sampleSizes;
	
	/** the duration that has to be trimmed */
	TimeValue trimDuration = TimeValue.INVALID;
	
	
	/** {@inheritDoc} */
	@Override
	public long getNumSamples() {
		return numSamples;
	}

	
	/** {@inheritDoc} */
	@Override
	public long[] getSampleSizes() {
		return sampleSizes;
	}


	/** {@inheritDoc} */
	@Override
	public TimeValue getTrimDuration() {
		return trimDuration;
	}


	/** {@inheritDoc} */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("AudioFrameImpl [numSamples=").append(numSamples)
				.append(", sampleSizes=").append(Arrays.toString(sampleSizes))
				.append("]");
		return builder.toString();
	}

}
