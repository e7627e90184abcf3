/*
 * Builds ChunkIndex values by filling an AudioFrameData state. validate() checks nothing, and
 * build() copies the state into a new AudioFrameData through copyInto().
 */
package de.lanteno.media.av.container.impl;

import com.google.common.base.Preconditions;

import de.lanteno.media.av.streams.ChunkIndex;
import de.lanteno.media.av.time.TimeValue;

import java.util.Arrays;

public class AudioFrameBuilder extends AbstractBuilder<AudioFrameData, ChunkIndex> {


	public AudioFrameBuilder() {
		super(new AudioFrameData());
	}
	
	@Override
	public AudioFrameBuilder from(ChunkIndex source) {
		
		return (AudioFrameBuilder)super.from(source);
	}
	
	@Override
	protected ChunkIndex copyInto(ChunkIndex source, AudioFrameData target) {
		target.numSamples = source.getNumSamples();
		// The sample sizes are copied, so the built object and the source never share one array.
		// build() throws NullPointerException unless setSampleSizes or from() has supplied an
		// array.
		target.sampleSizes = Arrays.copyOf(source.getSampleSizes(), source.getSampleSizes().length);
		target.trimDuration = source.getTrimDuration();
		return target;
	}
	
	
	public AudioFrameBuilder setNumSamples(long numSamples) {
		state.numSamples = numSamples;
		return this;
	}


	public AudioFrameBuilder setSampleSizes(long[] sampleSizes) {
		// Copied as well, so later changes to the caller's array do not reach the state.
		state.sampleSizes = Arrays.copyOf(sampleSizes, sampleSizes.length);
		return this;
	}


	/** the duration that has to be trimmed */
	public AudioFrameBuilder setTrimDuration(TimeValue trimDuration) {
		Preconditions.checkNotNull(trimDuration, "trimDuration is null");
		// Accepts an invalid value or a finite one; an indefinite or other non-finite valid value
		// throws IllegalArgumentException.
		Preconditions.checkArgument(!trimDuration.isValid() || trimDuration.isFinite(),
				"trimDuration has to invalid or must be numeric");
		state.trimDuration = trimDuration;
		return this;
	}


	/** {@inheritDoc} */
	@Override
	protected void validate() {
	}
}
