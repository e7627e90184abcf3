package de.lanteno.apple.clip;

import de.lanteno.media.av.time.TimeValue;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A keyword range of a clip; the label is the keyword.
 */
public class KeywordClip extends TimeRange {

    public KeywordClip(final @Nonnull TimeValue start, final @Nullable TimeValue duration, final @Nonnull String keyword, final @Nullable String note) {
        super(start, duration, keyword, note);
    }
}
