/*
 * Immutable result of summarizing a set of items: whether any item has overlapping subclips,
 * whether any is rejected, and the highest qualifying rating, which is null when no item
 * qualified.
 */
package de.lanteno.media.components.export.fcpxml;

import de.lanteno.media.components.metadata.Rating;

public class ItemMetadataSummary {
    private final boolean overlapping;
    private final boolean rejected;
    private final Rating rating;

    public ItemMetadataSummary(final ItemMetadataSummaryBuilder pBuilder) {
        overlapping = pBuilder.overlapping;
        rejected = pBuilder.rejected;
        rating = pBuilder.rating;
    }

    public boolean isOverlapping() {
        return overlapping;
    }

    public boolean isRejected() {
        return rejected;
    }

    public Rating getRating() {
        return rating;
    }

    static ItemMetadataSummaryBuilder newBuilder() {
        return new ItemMetadataSummaryBuilder();
    }

}
