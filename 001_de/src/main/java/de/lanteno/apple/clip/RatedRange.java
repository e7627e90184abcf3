/*
 * TimeRange whose label is the rating's lowercase name and which also carries a mutable title.
 */
package de.lanteno.apple.clip;

import de.lanteno.media.av.time.TimeValue;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class RatedRange extends TimeRange {

    private String title;

    public RatedRange(final @Nonnull TimeValue start, final @Nullable TimeValue duration, final @Nullable Rating rating, final @Nullable String note) {
        // For example, FAVORITE gives the label favorite; a null rating gives a null label.
        super(start, duration, rating != null ? rating.toString() : null, note);
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(final String title) {
        this.title = title;
    }
}
