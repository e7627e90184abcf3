/*
 * Reads decoded audio buffers sample by sample, converts each sample to a double and accumulates
 * per-channel sum of squares, minimum and maximum into FrameData records of coalesce samples each.
 * Every buffer is passed on with its byte positions rewound. process2 fills the last record in the
 * frames list, fires the callback when it fills and then appends a fresh one, so the list holds
 * completed records followed by one open record. configure must run first, since it sets the
 * channel count and creates the list. getBlocks merges runs of completed records into larger
 * blocks, and discardBefore trims old records from the front.
 */
package de.lanteno.media.av.filter;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import de.lanteno.attribute.Attribute2;
import de.lanteno.attribute.Attributes2;
import de.lanteno.base.EmptyChecks;
import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.av.MediaType;
import de.lanteno.media.av.SampleFormat;
import de.lanteno.media.av.stream.Picture;
import de.lanteno.media.av.stream.Track;
import de.lanteno.media.av.time.RationalTime;
import de.lanteno.media.av.time.TimeRange;
import de.lanteno.media.av.time.TimeValue;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class AudioFrameCollector extends BaseFilter {

	public static class FrameData {

		public static class SampleData {
			@Override
			public String toString() {
				return "SampleData [numSamples=" + numSamples + ", rms=" + sumOfSquares + ", currentSamples=" + currentSamples + ", max=" + max
						+ ", min=" + min + "]";
			}

			/**
			 * Capacity of this channel; addValue throws IllegalStateException once currentSamples
			 * reaches it.
			 */
			private final int numSamples;

			private double sumOfSquares = 0d;
			private int currentSamples = 0;
			/**
			 * Max and min start at the opposite extremes, so the first added value becomes both
			 * the max and the min.
			 */
			private double max = -Double.MAX_VALUE;
			private double min = Double.MAX_VALUE;

			public SampleData(int numSamples) {
				this.numSamples = numSamples;
			}

			public void addValue(double d) {
				if (isFull()) {
					throw new IllegalStateException("Unable to add anonther value. Already filled.");
				}
				max = Math.max(max, d);
				min = Math.min(min, d);
				sumOfSquares += (d * d);
				currentSamples++;
			}

			boolean isFull() {
				return currentSamples == numSamples;
			}

			double getSumOfSquares() {
				return sumOfSquares;
			}

			int getCurrentSamples() {
				return currentSamples;
			}

			/**
			 * Returns the mean of the squared values added so far, so a channel holding 0.5 and
			 * -0.5 yields 0.25. With no samples it divides zero by zero and gives NaN.
			 */
			public double getRms() {
				return sumOfSquares / (double) getCurrentSamples();
			}

			public double getMin() {
				return min;
			}

			public double getMax() {
				return max;
			}

			/**
			 * Sums the squares and sample counts and takes the extremes across all partials. The
			 * capacity assumes every partial has as many samples as the first, so four partials of
			 * 1024 give 4096.
			 */
			public static SampleData merge(List<SampleData> partials) {
				EmptyChecks.requireNonEmpty(partials, "no partials given");
				SampleData combined = new SampleData(partials.size() * partials.get(0).getCurrentSamples());
				for (SampleData partial : partials) {
					combined.max = Math.max(combined.max, partial.max);
					combined.min = Math.min(combined.min, partial.min);
					combined.sumOfSquares += partial.sumOfSquares;
					combined.currentSamples += partial.currentSamples;
				}
				return combined;
			}
		}

		private SampleData[] channels;

		private final int numSamples;
		private int numChannels;
		private TimeRange timestamp;

		@Override
		public String toString() {
			return "FrameData [channelData=" + Arrays.toString(channels) + ", numSamples=" + numSamples + "]";
		}

		public FrameData(TimeRange timestamp, int numChannels, int numSamples) {
			this.timestamp = timestamp;
			this.numSamples = numSamples;
			this.numChannels = numChannels;
			this.channels = new SampleData[numChannels];
			for (int i = 0; i < numChannels; i++) {
				channels[i] = new SampleData(numSamples);
			}
		}

		/**
		 * The timestamp starts at the first partial, and its duration is the first partial's
		 * duration scaled by the partial count, so the partials are taken as consecutive and
		 * equally long. Channel i of the result merges channel i of every partial.
		 */
		private FrameData(List<FrameData> partials) {
			this.numChannels = partials.get(0).channels.length;
			this.numSamples = partials.size() * partials.get(0).getNumSamples();
			this.timestamp = TimeRange.of(partials.get(0).timestamp.start, partials.get(0).timestamp.duration.scale((double) partials.size()));
			this.channels = new SampleData[numChannels];
			for (int i = 0; i < numChannels; i++) {
				List partialChannels = new ArrayList<>();
				for (FrameData partial : partials) {
					partialChannels.add(partial.channels[i]);
				}
				channels[i] = SampleData.merge(partialChannels);
			}
		}

		public List<SampleData> getChannels() {
			return Arrays.asList(channels);
		}

		public void addSample(int channel, double sampleData) {
			channels[channel].addValue(sampleData);
		}

		public boolean isFull() {
			for (SampleData channel : channels) {
				if (!channel.isFull()) {
					return false;
				}
			}
			return true;
		}

		/**
		 * Weights are indexed by channel and need at least one entry per channel. Example: sums of
		 * squares 10 and 6 with weights {1, 0.5} give 13.
		 */
		public double weightedSum(double[] weights) {
			double weightedSum = 0d;
			for (int i = 0; i < channels.length; i++) {
				weightedSum += weights[i] * channels[i].getSumOfSquares();
			}
			return weightedSum;
		}

		public double maxWeighted(double[] weights) {
			double maxWeight = -Double.MAX_VALUE;

			for (int i = 0; i < channels.length; i++) {
				maxWeight = Math.max(maxWeight, weights[i] * channels[i].getMax());
			}
			return maxWeight;
		}

		public int getNumSamples() {
			return numSamples;
		}

		/**
		 * Divides by the record's sample capacity, not by the samples actually added. With the
		 * sums above and numSamples 4, the result is 13 / 4 = 3.25.
		 */
		public double weightedAverage(double[] weights) {
			return weightedSum(weights) / (double) getNumSamples();
		}

		public static FrameData combine(List<FrameData> partials) {
			EmptyChecks.requireNonEmpty(partials, "no partials given");
			return new FrameData(partials);
		}

		public List<SampleData> copyChannels() {
			return Lists.newArrayList(channels);
		}

		public SampleData getChannel(int i) {
			return this.channels[i];
		}

		public int getNumChannels() {
			return numChannels;
		}

		public TimeRange getTimestamp() {
			return timestamp;
		}
	}

	/**
	 * Number of samples per channel that are collected into each FrameData; the default is 1.
	 */
	private Attribute2<Integer> coalesce = Attributes2.create("coallesce", 1, false, Integer.class, this);
	private Attribute2<FrameCallback> callback = Attributes2.create("callback", null, false, FrameCallback.class, this);
	/**
	 * Ordered oldest first; the last entry is the one process2 is currently filling.
	 */
	private List<FrameData> frames;
	/**
	 * Taken from the plane count of the channel layout. It sizes each FrameData and sets how many
	 * values make up one sample frame.
	 */
	private int channelCount;
	private Picture audioStream;

	public Attribute2<Integer> getCoalesce() {
		return coalesce;
	}

	@Override
	public FrameFilter.Decision configure(Track stream) {
		Preconditions.checkArgument(MediaType.AUDIO == stream.getMediaType(), "unsupported Media Type <%s>. Only audio supported", stream.getMediaType());
		// The track is kept so that process2 can reject buffers that belong to another track.
		this.audioStream = (Picture) stream;
		this.channelCount = audioStream.getChannelLayout().getPlaneCount();
		this.frames = new LinkedList<>();
		return FrameFilter.Decision.of(Action.APPLY);
	}

	@Override
	public MediaBuffer process2(MediaBuffer frame) {
		if (this.audioStream != frame.getMetadata(Track.class)) {
			throw new IllegalArgumentException(String.format("Illegal stream <expected %s, got %s", this.audioStream, frame.getMetadata(Track.class)));
		}
		frame.makeWritable();
		SampleFormat sampleFormat = audioStream.getSampleFormat();
		ByteBuffer[] buffers = frame.getBuffers();
		if (!sampleFormat.isPlanar()) {
			// interleaved samples: every channel reads from the same buffer in turn
			buffers = new ByteBuffer[channelCount];
			for (int i = 0; i < buffers.length; i++) {
				buffers[i] = frame.getBuffer(0);
			}
		}
		FrameData current;
		int numFrames = AudioFrames.framesIn(frame);
		for (int i = 0; i < numFrames; i++) {
			// This happens only on the first buffer after configure or reset; the new record
			// starts at this buffer's pts.
			if (this.frames.size() == 0) {
				current = new FrameData(TimeRange.of(frame.getPts(), TimeValue.of(coalesce.getValue(), audioStream.getTimeBase())), channelCount,
						coalesce.getValue());
				this.frames.add(current);
			}
			current = this.frames.get(this.frames.size() - 1);
			for (int ch = 0; ch < channelCount; ch++) {
				double val = 0d;
				// Integer formats are normalized by the type's maximum, so a 16-bit sample of
				// 16384 becomes 16384 / 32767 ≈ 0.5. Float samples are used as they are.
				switch (sampleFormat) {
				case FLOAT:
				case FLOAT_P:
					val = buffers[ch].getFloat();
					break;
				case SIGNED_16_BIT:
				case SIGNED_16_BIT_P:
					val = (double) buffers[ch].getShort() / (double) Short.MAX_VALUE;
					break;
				case SIGNED_32_BIT:
				case SIGNED_32_BIT_P:
					val = (double) buffers[ch].getInt() / (double) Integer.MAX_VALUE;
					break;
				default:
					throw new IllegalArgumentException("unsupported sample format " + sampleFormat);
				}
				current.addSample(ch, val);
			}
			// The callback runs synchronously, before the next record is appended. The new record
			// starts at this buffer's pts advanced by i.
			if (current.isFull()) {
				FrameCallback cb = callback.getValue();
				if (cb != null) {
					cb.onFrame(this, current);
				}
				this.frames.add(new FrameData(TimeRange.of(frame.getPts().plus(i), TimeValue.of(coalesce.getValue(), audioStream.getTimeBase())),
						channelCount, coalesce.getValue()));
			}
		}
		// The relative reads moved the buffer positions; rewinding lets later filters read the
		// data from the start.
		for (ByteBuffer buffer : frame.getBuffers()) {
			buffer.rewind();
		}
		return frame;
	}


	@Override
	public void reset() {
		frames.clear();
	}

	/**
	 * Removes completed records from the front while their end lies before timestamp. It stops at
	 * the first record that is still open or ends later.
	 */
	public void discardBefore(RationalTime timestamp) {
		FrameData frame = frames.get(0);
		while (frame != null && frame.isFull() && RationalTime.of(frame.getTimestamp().getEnd()).isBefore(timestamp)) {
			frames.remove(0);
			frame = frames.get(0);
		}
	}

	/**
	 * Combines each run of blockLength full frames into one block, moving the
	 * window forward by blockOffset frames after each block.
	 */
	public List<FrameData> getBlocks(int blockOffset, int blockLength) {
		List ret = new ArrayList<>();
		FrameData next;
		
		LinkedList currentWindow = new LinkedList<>();
		// The loop stops at the first record that is not full, so the open last record never
		// enters a block.
		for (int i = -1; (++i) < frames.size();) {
			next = frames.get(i);
			if (next == null || !next.isFull()) {
				break;
			}
			currentWindow.offer(next);
			
			// Example: with blockLength 3 and blockOffset 1 over five full records f0..f4, the
			// blocks are [f0,f1,f2], [f1,f2,f3] and [f2,f3,f4].
			if (currentWindow.size() == blockLength) {
				int j = blockOffset;
				ret.add(FrameData.combine(currentWindow));
				while (j-- > 0) {
					currentWindow.pop();
				}
			}
		}
		return ret;
	}

	public Attribute2<FrameCallback> getCallback() {
		return callback;
	}

	/**
	 * Called from process2 each time a FrameData fills, with the filled record.
	 */
	public interface FrameCallback {
		void onFrame(AudioFrameCollector collector, FrameData frame);
	}
	
	/**
	 * The list is a copy, but the FrameData objects in it are the same ones the collector holds.
	 */
	public List<FrameData> getFrames(){
		return new ArrayList<>(frames);
	}
}
