/*
 * Wraps either an ActivityRecord (v2) or an ActivityEvent (v1) behind one read-only view, so
 * callers can map a job without knowing which form they hold. Each factory sets one field and
 * leaves the other null, and each accessor checks the v2 record before falling back to v1. A
 * factory given null leaves both fields null. In that case every accessor except getDate throws
 * IllegalStateException; getStartMillis and getEndMillis throw through getJob.
 */
package de.lanteno.me.metadata2;

import de.lanteno.media.components.activity.ActivityDescriptor;
import de.lanteno.media.components.activity.ActivityEvent;
import de.lanteno.media.components.activity.ActivityEventType;
import de.lanteno.media.components.activity.ActivityRecord;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.util.Date;

public class JobDelegate {

    /**
     * After a factory call with a non-null argument, exactly one of these two fields is non-null.
     */
    private final ActivityRecord jobV2;
    private final ActivityEvent jobV1;

    private JobDelegate(ActivityEvent jobV1) {
        this.jobV1 = jobV1;
        this.jobV2 = null;
    }

    private JobDelegate(ActivityRecord jobV2) {
        this.jobV2 = jobV2;
        this.jobV1 = null;
    }

    @Nonnull
    public static JobDelegate fromV2(final ActivityRecord jobV2) {
        return new JobDelegate(jobV2);
    }

    @Nonnull
    public static JobDelegate fromV1(final ActivityEvent jobV1) {
        return new JobDelegate(jobV1);
    }

    @Nonnull
    public String getId() {
        if (jobV2 != null) {
            return jobV2.getDescriptor().getId();
        } else if (jobV1 != null) {
            return jobV1.getActivityId();
        } else {
            throw new IllegalStateException("No delegate available");
        }
    }

    @Nullable
    public ActivityDescriptor
    getJob() {
        if (jobV2 != null) {
            return jobV2.getDescriptor();
        } else if (jobV1 != null) {
            return jobV1.getDescriptor();
        } else {
            throw new IllegalStateException("No delegate available");
        }
    }

    /**
     * The value comes from getProgress on v2 or getProgressPercent on v1 and is returned as is,
     * without rescaling.
     */
    public double getProgress() {
        if (jobV2 != null) {
            return jobV2.getProgress();
        } else if (jobV1 != null) {
            return jobV1.getProgressPercent();
        } else {
            throw new IllegalStateException("No delegate available");
        }
    }

    /**
     * Start and end both return -1 as a sentinel when the descriptor or its job is missing. The
     * mapper treats any value not above zero as unknown.
     */
    public long getStartMillis() {
        final ActivityDescriptor job = getJob();
        if (job != null && job.getJob() != null) {
            return job.getJob().getExecutionInfo().getStartedAt();
        }
        return -1L;
    }

    public long getEndMillis() {
        final ActivityDescriptor job = getJob();
        if (job != null && job.getJob() != null) {
            return job.getJob().getExecutionInfo().getEndedAt();
        }
        return -1L;
    }

    /**
     * Only the v2 record carries an estimated end, so a v1 delegate always yields null here.
     */
    @Nullable
    public Date getDate() {
        if (jobV2 != null) {
            return jobV2.getEstimatedEnd();
        } else {
            return null;
        }
    }

    @Nonnull
    public ActivityEventType getStatus() {
        if (jobV2 != null) {
            return jobV2.getStatus();
        } else if (jobV1 != null) {
            return jobV1.getType();
        } else {
            throw new IllegalStateException("No delegate available");
        }
    }

    /**
     * The error code is the v2 record's title, or the v1 event's message.
     */
    @Nullable
    public String getErrorCode() {
        if (jobV2 != null) {
            return jobV2.getTitle();
        } else if (jobV1 != null) {
            return jobV1.getMessage();
        } else {
            throw new IllegalStateException("No delegate available");
        }
    }

}
