/*
 * Folds the descriptive metadata of several files into one ItemMetadataSummary, reading each
 * file's subclip markers and rating and stopping early once no later item can change the outcome.
 */
package de.lanteno.media.components.export.fcpxml;

import de.lanteno.content.RegularFile;
import de.lanteno.media.components.metadata.DescriptiveMetaData;
import de.lanteno.media.components.metadata.Marker;
import de.lanteno.media.components.metadata.MarkerPredicates;
import de.lanteno.media.components.metadata.Rating;

import java.util.List;

public class ItemSummarizer {
    public static ItemMetadataSummary summarize(List<RegularFile> pItems) {
        ItemMetadataSummaryBuilder builder = ItemMetadataSummary.newBuilder();

        // An empty list yields the defaults: no overlap, no rejection and a null rating.
        for (RegularFile i : pItems) {
            try {
                DescriptiveMetaData m = i.adaptTo(DescriptiveMetaData.class);

                List<Marker> subclips = m.findMarkers(MarkerPredicates.byType("subclip"));

                Rating r = m.getRating();

                // Only items with at least one subclip and a positive star count can set the
                // rating, and the highest such rating wins.
                if (subclips.size() > 0 && r.getStars() > 0) {
                    if (builder.getRating() == null || r.getStars() > builder.getRating().getStars()) {
                        builder.setRating(r);
                    }
                }

                if (!builder.isOverlapping()) {
                    // Quadratic O(n^2) effort
                    for (Marker l : subclips) {
                        // Marker l overlaps when another subclip starts strictly inside it: with l
                        // at 10 lasting 5, a marker at 12 counts, but ones at 10 or 15 do not.
                        if (subclips.stream()//
                                .filter(r0 -> !r0.equals(l))//
                                .anyMatch(r0 -> (r0.getTimestamp().isGreaterThan(l.getTimestamp())//
                                        && r0.getTimestamp().isLessThan(l.getTimestamp().plus(l.getDuration()))))) {
                            builder.setOverlapping(true);

                            break;
                        }
                    }
                }

                if (!builder.isRejected() && Rating.REJECTED.equals(r)) {
                    builder.setRejected(true);
                }

                // All three results are final at this point, so the remaining items are skipped.
                if (Rating.FIVE_STARS.equals(builder.getRating()) && builder.isRejected() && builder.isOverlapping()) {
                    break;
                }
            } catch (Exception e) {
                // Any failure, including in the metadata lookup, is rethrown with the item in the
                // message, so one bad item ends the whole summary.
                throw new RuntimeException("Could not obtain descriptive metadata for item " + i, e);
            }
        }

        return builder.build();
    }
}
