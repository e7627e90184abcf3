/*
 * Scans entries in order and folds their descriptive metadata into one RatingSummary. Each entry's
 * subclip markers and rating update the builder, flags are only ever switched on, and the loop
 * stops early once the summary holds FIVE_STARS with both flags set.
 */
package de.lanteno.media.components.fcpxml.export;

import de.lanteno.content.Entry;
import de.lanteno.media.components.metadata.DescriptiveMetaData;
import de.lanteno.media.components.metadata.Marker;
import de.lanteno.media.components.metadata.MarkerPredicates;
import de.lanteno.media.components.metadata.Rating;

import java.util.List;

public class SummaryCalculator {

  public static RatingSummary summarize(List<Entry> entries) {

    RatingSummary.Builder summary = RatingSummary.builder();

    for (Entry entry : entries) {

      try {
        DescriptiveMetaData metaData = entry.adapt(DescriptiveMetaData.class);

        List<Marker> markers = metaData.findMarkers(MarkerPredicates.byType("subclip"));
        Rating rating = metaData.getRating();
        
        // Only entries with at least one subclip marker and a positive star count compete. A
        // strictly higher count replaces the kept rating, so on a tie the earliest entry wins.
        if (markers.size() > 0
                && rating.getStars() > 0
                && (summary.getRating() == null
                || rating.getStars() > summary.getRating().getStars())) {
          summary.setRating(rating);
        }
        if (!summary.isOverlapping()) {
          // Example: a marker at 10 lasting 5 covers up to 15. Another starting at 12 sets the
          // flag, but one starting exactly at 10 or 15 does not.
          for (Marker marker : markers) {
    
            // another marker starts inside this marker's time span
            if (markers.stream().filter((Marker t) -> !t.equals(marker)).anyMatch((Marker t)
                    -> t.getTimestamp().isGreaterThan(marker.getTimestamp())
                    && t.getTimestamp().isLessThan(marker.getTimestamp().plus(marker.getDuration())))) {
              summary.setOverlapping(true);
              break;
            }
          }
        }
        if (!summary.isRejected() && Rating.REJECTED.equals(rating)) {
          summary.setRejected(true);
        }
        if (Rating.FIVE_STARS.equals(summary.getRating())
            && summary.isRejected()
            && summary.isOverlapping()) {
          break;
        }
      } catch (Exception ex) {
        
        // Any failure, including one from adapt or the metadata lookups, aborts the whole summary
        // and names the entry in the message.
        throw new RuntimeException("Could not obtain descriptive metadata for item " + entry, ex);
      }
    }
    return summary.build();
  }

}
