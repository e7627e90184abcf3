/*
 * Factory methods for Guava predicates that match markers by type, id, title or exact time range.
 * Arguments are checked when the predicate is created. Each returned predicate yields false for a
 * null marker instead of throwing.
 */
package de.lanteno.media.components.metadata;

import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;

import de.lanteno.base.Checks;
import de.lanteno.media.av.time.RationalTime;

public class MarkerPredicates {

	public static Predicate<Marker2> byType(String type) {
		Checks.requireNonEmptyWithMessage(type, "type empty or null");
		return marker -> type.equals((marker != null ? marker.getType() : null));
	}

	public static Predicate<Marker2> byId(String id) {
		Checks.requireNonEmptyWithMessage(id, "id empty or null");
		return marker -> id.equals((marker != null ? marker.getId() : null));
	}

	public static Predicate<Marker2> byTitle(String title) {
		Checks.requireNonEmptyWithMessage(title, "title empty or null");
		return marker -> title.equals((marker != null ? marker.getTitle() : null));
	}

	public static Predicate<Marker2> byTimeRange(RationalTime start, RationalTime duration) {
		Preconditions.checkNotNull(start, "start cannot be null");
		Preconditions.checkArgument(start.compareValue(RationalTime.ZERO) >= 0, "start cannot be negative");
		Preconditions.checkNotNull(duration, "duration cannot be null");
		Preconditions.checkArgument(duration.compareValue(RationalTime.ZERO) >= 0, "duration cannot be negative");

		// Matches only when start and duration are both equal under equals(); a marker lying
		// inside the range but not identical to it does not match.
		return marker -> (marker != null && start.equals(marker.getTimestamp()) && duration.equals(marker.getDuration()));
	}

}
