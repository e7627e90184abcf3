/*
 * Holds mutable per-activity state for ActivityMonitor: the current descriptor, a label, the
 * latest progress and an estimated end time. Each progress report is timestamped and kept in a
 * bounded window, and the end time is extrapolated from the rate across that window.
 */
package de.lanteno.media.components.activity;

import static com.google.common.base.Preconditions.checkArgument;

import de.lanteno.base.Pair;

import java.util.Date;
import java.util.LinkedList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ActivityEntry {
	private ActivityDescriptor activity;
	private String label;

	/**
	 * Volatile so getProgress can read it without taking the lock that recordProgress holds.
	 */
	private volatile double progress;

	private LinkedList<Pair<Long, Double>> progressSamples;
	private Date estimatedEnd;

	private final static int MAX_SAMPLES = 50;
	private static Logger LOG = LoggerFactory.getLogger(ActivityEntry.class);

	ActivityEntry(ActivityDescriptor activity) {
		this.activity = activity;
	}

	public ActivityDescriptor getActivity() {
		return activity;
	}

	public double getProgress() {
		return progress;
	}

	/**
	 * Swaps in a newer descriptor; checkArgument throws IllegalArgumentException when the two
	 * getId values differ.
	 */
	void updateActivity(ActivityDescriptor activity) {
		checkArgument(this.activity.getId().equals(activity.getId()));

		this.activity = activity;
	}

	/**
	 * Progress is treated as 0 to 100. The rate is (last percent - first percent) / (last time -
	 * first time); e.g. 10% at t=0 and 30% at t=2000 ms gives 0.01%/ms, so the end lands 70 / 0.01
	 * = 7000 ms from now.
	 */
	synchronized void recordProgress(double progress) {
		LOG.trace("setting progress to {} for {}", progress, activity);
		this.progress = progress;
		if (progressSamples == null) {
			progressSamples = new LinkedList<>();
		}

		progressSamples.add(Pair.of(System.currentTimeMillis(), this.progress));

		if (progressSamples.size() < 2) {
			// we need at least two samples to calculate
			return;
		}

		// Keeps at most MAX_SAMPLES samples by dropping the oldest, so the rate follows recent
		// progress.
		if (progressSamples.size() > MAX_SAMPLES) {
			progressSamples.removeFirst();
		}

		double percentProgressPerMS = 0d;

		Pair<Long, Double> first = progressSamples.getFirst();
		Pair<Long, Double> last = progressSamples.getLast();
		double percentDiff = last.second - first.second;
		long timesDiff = last.first - first.first;

		if (timesDiff > 0 && percentDiff > 0) {
			percentProgressPerMS = percentDiff / timesDiff;
		}

		// A stalled or falling rate keeps the previous estimatedEnd, which stays null until the
		// first positive rate.
		if (percentProgressPerMS > 0) {
			estimatedEnd = new Date(System.currentTimeMillis() + (long) ((100d - progress) / percentProgressPerMS));
			LOG.trace("percentProgressPerMS {}", percentProgressPerMS);
		}

	}

	public String getLabel() {
		return label;
	}

	void setLabel(String label) {
		this.label = label;
	}

	public Date getEstimatedEnd() {
		return estimatedEnd;
	}
}
