/*
 * Public way to build a TimeRange, whose own constructor is package-private, with a label and an
 * optional note.
 */
package de.lanteno.apple.clip;

import de.lanteno.media.av.time.TimeValue;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class PlainRange extends TimeRange {

    public PlainRange(final @Nonnull TimeValue start, final @Nullable TimeValue duration, final @Nonnull String label, final @Nullable String note) {
        super(start, duration, label, note);
    }

}
