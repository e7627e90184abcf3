/*
 * Base time span for PlainRange and RatedRange, built through their public constructors because
 * this one is package-private; its fields are final and set once.
 */
package de.lanteno.apple.clip;

import com.google.common.base.Preconditions;

import de.lanteno.media.av.time.TimeValue;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Start time with an optional duration, label and note; only start is required.
 */
public class TimeRange {

    private final TimeValue start;

    private final TimeValue duration;

    private final String label;

    private final String note;

    TimeRange(final @Nonnull TimeValue start, final @Nullable TimeValue duration, final @Nullable String label, final @Nullable String note) {
        // A null start throws NullPointerException with this message; duration, label and note are
        // stored as given, null included.
        Preconditions.checkNotNull(start, "start cannot be null");

        this.start = start;
        this.duration = duration;
        this.label = label;
        this.note = note;
    }

    public TimeValue getStart() {
        return start;
    }

    @Nullable
    public TimeValue getDuration() {
        return duration;
    }

    @Nullable
    public String getLabel() {
        return label;
    }

    @Nullable
    public String getNote() {
        return note;
    }
}
