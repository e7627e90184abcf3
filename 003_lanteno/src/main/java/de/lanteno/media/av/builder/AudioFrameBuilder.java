/*
 * Assembles TimeBase2 values that describe an audio frame. Setters or copyFrom write into an
 * AudioFrameImpl owned by the builder, and build copies that into a new AudioFrameImpl. copyInto
 * is the one copy path in both directions, and it duplicates the sample-size array so the builder
 * and each built frame hold separate arrays.
 */
package de.lanteno.media.av.builder;

import com.google.common.base.Preconditions;

import de.lanteno.media.av.stream.TimeBase2;
import de.lanteno.media.av.time.RationalTime;

import java.util.Arrays;

public class AudioFrameBuilder extends AbstractBuilder<AudioFrameBuilder.AudioFrameImpl, TimeBase2> {

	public AudioFrameBuilder() {
		super(new AudioFrameImpl());
	}

	@Override
	public AudioFrameBuilder copyFrom(TimeBase2 packet) {
		return (AudioFrameBuilder) super.copyFrom(packet);
	}

	@Override
	protected TimeBase2 copyInto(TimeBase2 packet, AudioFrameImpl impl) {
		impl.numSamples = packet.getNumSamples();
		// Reads getSampleSizes with no null guard, so sample sizes must be set first, through
		// setSampleSizes or copyFrom, or build throws NullPointerException.
		impl.sampleSizes = Arrays.copyOf(packet.getSampleSizes(), packet.getSampleSizes().length);
		impl.trimDuration = packet.getTrimDuration();
		return impl;
	}

	public AudioFrameBuilder setNumSamples(long numSamples) {
		target.numSamples = numSamples;
		return this;
	}

	public AudioFrameBuilder setSampleSizes(long[] sampleSizes) {
		target.sampleSizes = Arrays.copyOf(sampleSizes, sampleSizes.length);
		return this;
	}
	
	public AudioFrameBuilder setTrimDuration(RationalTime trimDuration) {
		Preconditions.checkNotNull(trimDuration, "trimDuration is null");
		// Accepts an invalid time or a finite one; a valid but infinite duration is rejected with
		// IllegalArgumentException.
		Preconditions.checkArgument(!trimDuration.isValid() || trimDuration.isFinite(), "trimDuration has to invalid or must be numeric");
		target.trimDuration = trimDuration;
		return this;
	}

	@Override
	protected void validate() {
	}

	public static class AudioFrameImpl implements TimeBase2 {
		private long numSamples;
		private long[] sampleSizes;
		/**
		 * Starts as RationalTime.INVALID, a value that setTrimDuration also accepts.
		 */
		private RationalTime trimDuration = RationalTime.INVALID;

		@Override
		public long getNumSamples() {
			return numSamples;
		}

		@Override
		public String toString() {
			StringBuilder builder = new StringBuilder();
			builder.append("AudioFrameImpl [numSamples=");
			builder.append(numSamples);
			builder.append(", sampleSizes=");
			builder.append(Arrays.toString(sampleSizes));
			builder.append("]");
			return builder.toString();
		}

		@Override
		public long[] getSampleSizes() {
			return sampleSizes;
		}

		@Override
		public RationalTime getTrimDuration() {
			return this.trimDuration;
		}
	}
}
