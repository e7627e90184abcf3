/*
 * Mutable state of one activity as held by the activity manager: its descriptor, status, title,
 * latest progress and an end time estimated from recent progress samples.
 */
package de.lanteno.media.components.activity;

import de.lanteno.base.Pair;

import java.util.Date;
import java.util.LinkedList;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ActivityRecord {

    private ActivityDescriptor descriptor;
    private String title;
    /**
     * Volatile so getProgress sees the latest value without taking the lock used by setProgress.
     */
    private volatile double progress;
    /**
     * Progress samples with millisecond timestamps, created on the first setProgress call and
     * capped at MAX_HISTORY_SIZE by dropping the oldest.
     */
    private LinkedList<Pair<Long, Double>> history;
    private Date estimatedEnd;
    private static final int MAX_HISTORY_SIZE = 50;
    private static Logger LOG = LoggerFactory.getLogger(ActivityRecord.class);
    private ActivityEventType status;


    ActivityRecord(ActivityDescriptor descriptor, ActivityEventType initialState) {
        this.descriptor = descriptor;
        this.status = initialState;
    }


    public ActivityDescriptor getDescriptor() {
        return descriptor;
    }


    void setDescriptor(ActivityDescriptor descriptor) {
        this.descriptor = descriptor;
    }


    public double getProgress() {
        return progress;
    }


    /**
     * The rate runs from the oldest to the newest sample and needs at least two samples and rising
     * progress; otherwise the previous estimate stays. For example, (0 ms, 10) and (10000 ms, 30)
     * give 0.002 per ms, so the remaining 70 take 35000 ms from now.
     */
    synchronized void setProgress(double progress) {
        LOG.trace("setting progress to {} for {}", progress, this.descriptor);
        this.progress = progress;
        if (this.history == null) {
            this.history = new LinkedList<>();
        }
        this.history.add(Pair.of(System.currentTimeMillis(), this.progress));
        if (this.history.size() < 2) {
            return;
        }
        if (this.history.size() > MAX_HISTORY_SIZE) {
            this.history.removeFirst();
        }
        double percentPerMS = 0;
        Pair<Long, Double> begin = this.history.getFirst();
        Pair<Long, Double> end = this.history.getLast();
        double percentTimeSpan = end.second - begin.second;
        long timeSpan = end.first - begin.first;
        if (timeSpan > 0 && percentTimeSpan > 0) {
            percentPerMS = percentTimeSpan / timeSpan;
        }
        if (percentPerMS > 0) {
            long estimatedEndTime = System.currentTimeMillis() + (long) ((100 - this.progress) / percentPerMS);
            this.estimatedEnd = new Date(estimatedEndTime);
            LOG.trace("percentProgressPerMS {}", percentPerMS);
        }
    }


    public String getTitle() {
        return title;
    }


    /**
     * Holds the failure message when the manager handles a FAILED event.
     */
    void setTitle(String title) {
        this.title = title;
    }


    public Date getEstimatedEnd() {
        return estimatedEnd;
    }


    @Nonnull
    public ActivityEventType getStatus() {
        return status;
    }


    public void setStatus(@Nonnull ActivityEventType status) {
        this.status = status;
    }

}
