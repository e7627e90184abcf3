/*
 * Accumulates maximum, minimum, sum of squares and count for at most capacity samples; merge folds
 * several accumulators into one whose capacity is derived from the first.
 */
package de.lanteno.media.av.filter;

import de.lanteno.base.Checks;

import java.util.List;

public class SampleData {

	@Override
	public String toString() {
		return "SampleData [numSamples=" + capacity + ", rms=" + sumOfSquares + ", currentSamples=" + currentSamples + ", max=" + max +
		", min="
				+ min + "]";
	}

	private final int capacity;

	private double sumOfSquares = 0d;

	private int currentSamples = 0;

	/**
	 * Sentinel values: until a sample is added, max stays -Double.MAX_VALUE and min stays
	 * Double.MAX_VALUE.
	 */
	private double max = -Double.MAX_VALUE;
	private double min = Double.MAX_VALUE;

	public SampleData(int numSamples) {
		this.capacity = numSamples;
	}

	public void add(double s) {
		if (isFull()) {
			// Adding past capacity throws instead of growing.
			throw new IllegalStateException("Unable to add anonther value. Already filled.");
		}
		max = Math.max(max, s);
		min = Math.min(min, s);
		sumOfSquares += s * s;
		currentSamples++;
	}

	boolean isFull() {
		return currentSamples == capacity;
	}

	double getSumOfSquares() {
		return sumOfSquares;
	}

	int getCurrentSamples() {
		return currentSamples;
	}

	public double getRms() {
		// Returns the mean of the squares; with no samples, 0.0 divided by 0 yields NaN.
		return sumOfSquares / getCurrentSamples();
	}

	public double getMin() {
		return min;
	}

	public double getMax() {
		return max;
	}

	public static SampleData merge(List<SampleData> channelPartials) {
		Checks.checkNotEmpty(channelPartials, "no partials given");
		SampleData combined;
		// Example: three partials with 10, 10 and 5 samples give capacity 30 but a count of 25, so
		// the result is not full.
		int numCombinedSamples = channelPartials.size() * channelPartials.get(0).getCurrentSamples();
		combined = new SampleData(numCombinedSamples);
		for (SampleData partialX : channelPartials) {
			combined.max = Math.max(combined.max, partialX.max);
			combined.min = Math.min(combined.min, partialX.min);
			combined.sumOfSquares += partialX.sumOfSquares;
			combined.currentSamples += partialX.currentSamples;
		}

		return combined;
	}
}
