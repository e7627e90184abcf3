/*
 * Collects per-channel sample statistics for a fixed number of samples that cover a time range.
 * Callers feed values with addSample until isFilled is true, then read weighted channel sums,
 * means or maxima. merge joins several equally sized partial frames into one by merging each
 * channel's SampleData and widening the time range.
 */
package de.lanteno.media.av.filter;

import com.google.common.collect.Lists;

import de.lanteno.base.Checks;
import de.lanteno.media.av.time.TimeRange;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Per-channel sample statistics of one audio frame.
 */
public class FrameData {

	@Override
	public String toString() {
		return "FrameData [channelData=" + Arrays.toString(channelData) + ", numSamples=" + numSamples + "]";
	}

	/**
	 * One accumulator per channel, each sized to numSamples.
	 */
	private SampleData[] channelData;

	private final int numSamples;

	private int channelCount;

	private TimeRange format;

	public FrameData(TimeRange format, int channelCount, int numSamples) {
		this.format = format;
		this.numSamples = numSamples;
		this.channelCount = channelCount;
		this.channelData = new SampleData[channelCount];
		for (int i = 0; i < channelCount; i++) {
			channelData[i] = new SampleData(numSamples);
		}
	}

	/**
	 * Creates FrameData by combining a list of partial (time) data.
	 */
	private FrameData(List<FrameData> partials) {
		// The channel count and per-partial sample count come from the first partial; every
		// partial needs at least that many channels, or the channel loop throws
		// ArrayIndexOutOfBoundsException.
		this.channelCount = partials.get(0).channelData.length;

		// Example: 4 partials of 1024 samples give 4096.
		this.numSamples = partials.size() * partials.get(0).getNumSamples();

		// Keeps the first partial's start and scales its duration by the partial count, e.g. 4
		// partials of 20 ms give 80 ms.
		this.format = TimeRange.of(partials.get(0).format.start, partials.get(0).format.duration.scale((double) partials.size()));

		this.channelData = new SampleData[channelCount];
		for (int i = 0; i < channelCount; i++) {
			List<SampleData> channelPartials = new ArrayList<>();
			for (FrameData partialX : partials) {
				channelPartials.add(partialX.channelData[i]);
			}
			channelData[i] = SampleData.merge(channelPartials);
		}
	}

	public List<SampleData> getChannelData() {
		// Fixed-size list view backed by channelData; copyChannels returns an independent list of
		// the same objects.
		return Arrays.asList(channelData);
	}

	public void addSample(int channel, double sample) {
		// Throws IllegalStateException from SampleData once that channel already holds numSamples
		// values.
		channelData[channel].add(sample);
	}

	public boolean isFilled() {
		for (SampleData sampleData : channelData) {
			if (!sampleData.isFull()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * 
	 * @return the sums of squares of all channels, each multiplied by its channel's weight.
	 */
	public double weightedSum(double[] weights) {
		double sum = 0;
		// weights needs at least one entry per channel.
		for (int i = 0; i < channelData.length; i++) {
			sum += weights[i] * channelData[i].getSumOfSquares();
		}
		return sum;
	}

	public double maxWeighted(double[] weights) {
		// Starts at -Double.MAX_VALUE, which is also the result when there are no channels.
		double max = -Double.MAX_VALUE;
		for (int i = 0; i < channelData.length; i++) {
			max = Math.max(max, weights[i] * channelData[i].getMax());
		}
		return max;
	}

	public int getNumSamples() {
		return numSamples;
	}

	/**
	 * 
	 * @return the weighted sum of squares divided by the number of samples.
	 */
	public double weightedMean(double[] weights) {
		// Divides by the configured numSamples, not by how many samples were actually added.
		return weightedSum(weights) / getNumSamples();
	}

	public static FrameData merge(List<FrameData> partials) {
		Checks.checkNotEmpty(partials, "no partials given");
		return new FrameData(partials);
	}

	public List<SampleData> copyChannels() {
		return Lists.newArrayList(channelData);
	}

	public SampleData getChannel(int index) {
		return channelData[index];
	}

	public int getChannelCount() {
		return channelCount;
	}

	public TimeRange getFormat() {
		return format;
	}
}
