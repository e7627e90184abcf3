/*
 * Mutable accumulator used while items are summarized; its getters let ItemSummarizer read the
 * partial result as it merges each new item, and build copies the fields into an
 * ItemMetadataSummary. The defaults mean nothing found: no overlap, no rejection, no rating.
 */
package de.lanteno.media.components.export.fcpxml;

import de.lanteno.media.components.metadata.Rating;

class ItemMetadataSummaryBuilder {
    boolean overlapping = false;
    boolean rejected = false;
    Rating rating = null;

    public ItemMetadataSummaryBuilder setOverlapping(boolean pOverlapping) {
        overlapping = pOverlapping;

        return this;
    }

    public boolean isOverlapping() {
        return overlapping;
    }

    public ItemMetadataSummaryBuilder setRejected(boolean pRejected) {
        rejected = pRejected;

        return this;
    }

    public boolean isRejected() {
        return rejected;
    }

    public ItemMetadataSummaryBuilder setRating(Rating pRating) {
        rating = pRating;

        return this;
    }

    public Rating getRating() {
        return rating;
    }

    ItemMetadataSummary build() {
        return new ItemMetadataSummary(this);
    }
}
