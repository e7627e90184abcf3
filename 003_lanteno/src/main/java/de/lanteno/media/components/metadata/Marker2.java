/*
 * Describes a marker on a media timeline: a start timestamp, a non-negative duration, a type, and
 * an optional title and description. Markers are made only through the nested MarkerBuilder, whose
 * build() hands its fields to the private constructor, where all checks run. A builder can also be
 * seeded from an existing marker to derive a changed one. Ordering is by time, but equality and
 * hashing use the id alone, so two markers can compare as 0 without being equal.
 */
package de.lanteno.media.components.metadata;

import com.google.common.base.Preconditions;

import de.lanteno.base.Checks;
import de.lanteno.media.av.time.RationalTime;

import jakarta.annotation.Nonnull;

import java.util.UUID;

public class Marker2 implements Cloneable, Comparable {

	private final String id;
	private final String title;
	private final String description;
	private final RationalTime timestamp;
	private final RationalTime duration;
	private final String type;


	public static final String TYPE_DEFAULT = "default";
	public static final String TYPE_SUBCLIP = "subclip";

	/**
	 * A null id is replaced by a random UUID string, so every marker has an id and equals/hashCode
	 * never meet null. An invalid type, timestamp or duration throws here, at build time.
	 */
	private Marker2(String id, String type, RationalTime timestamp, RationalTime duration,
			String title, String description) {
		Checks.checkNotEmpty(type, "type must be specified");
		Preconditions.checkNotNull(timestamp, "timestamp cannot be null");
		Preconditions.checkArgument(timestamp.compareValue(RationalTime.ZERO) >= 0, "timestamp cannot be negative");
		Preconditions.checkNotNull(duration, "duration cannot be null");
		Preconditions.checkArgument(duration.compareValue(RationalTime.ZERO) >= 0, "duration cannot be negative");

		this.id = (id != null ? id : UUID.randomUUID().toString());
		this.type = type;
		this.timestamp = timestamp;
		this.duration = duration;
		this.title = title;
		this.description = description;
	}

	public String getId() {
		return id;
	}

	public String getType() {
		return type;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	/**
	 *
	 * @return start time of the marker
	 */
	public RationalTime getTimestamp() {
		return timestamp;
	}

	/**
	 *
	 * @return end time (timestamp plus duration)
	 */
	public RationalTime getEnd() {
		// For example, timestamp 10 s plus duration 2 s gives 12 s. With the builder's default
		// zero duration, the end equals the start.
		return getTimestamp().plus(getDuration());
	}

	public RationalTime getDuration() {
		return duration;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("Marker [");
		builder.append("id=");
		builder.append(id);
		if (title != null) {
			builder.append(", title=");
			builder.append(title);
		}
		builder.append(", timestamp=");
		builder.append(timestamp);
		builder.append(", duration=");
		builder.append(duration);
		builder.append("]");
		return builder.toString();
	}

	/**
	 * Orders by start first and uses duration only to break ties, so (5 s, 1 s) sorts before (5 s,
	 * 3 s), and (4 s, 9 s) sorts before both.
	 */
	public int compareByTime(@Nonnull Marker2 marker) {
		int cmp = getTimestamp().compareValue(marker.getTimestamp());
		if (cmp == 0) {
			cmp = getDuration().compareValue(marker.getDuration());
		}
		return cmp;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof Marker2)) {
			return false;
		}
		return this.id.equals(((Marker2) obj).id);
	}

	@Override
	public int hashCode() {
		return this.id.hashCode();
	}

	/**
	 * @return a copy of this marker
	 */
	public Marker2 copy() {
		// Object.clone copies the field references, so the copy keeps the same id and is equal to
		// this marker. The class is Cloneable, so the catch only rewraps the checked exception as
		// an Error.
		try {
			return (Marker2) clone();
		} catch (CloneNotSupportedException ex) {
			throw new Error(ex);
		}
	}

	/**
	 * Comparable is raw, so passing anything other than a Marker2 throws ClassCastException.
	 */
	@Override
	public int compareTo(@Nonnull Object other) {
		return compareByTime((Marker2) other);
	}

	/**
	 * Mutable builder. timestamp has no default and must be set before build(), or the
	 * constructor's null check fails. duration defaults to zero and type to TYPE_DEFAULT.
	 */
	public static class MarkerBuilder implements Cloneable {
		private RationalTime timestamp;
		private RationalTime duration = RationalTime.ZERO;
		private String id;
		private String title;
		private String description;
		private String type = TYPE_DEFAULT;

		public MarkerBuilder() {

		}

		public MarkerBuilder(RationalTime timestamp) {
			setTimestamp(timestamp);
		}

		public MarkerBuilder setId(String id) {
			this.id = id;
			return this;
		}

		/**
		 * Creates new builder out of immutable marker object.
		 *
		 * @param marker source object
		 */
		public MarkerBuilder(Marker2 marker) {
			// Copying the id means a marker built from this builder equals the source marker. Call
			// setId(null) first to get a fresh random id instead.
			this.id = marker.id;
			this.type = marker.type;
			this.timestamp = marker.timestamp;
			this.duration = marker.duration;
			this.title = marker.title;
			this.description = marker.description;
		}

		public String getId() {
			return this.id;
		}

		public MarkerBuilder setType(String type) {
			// Null is rejected here, but an empty type is only caught when build() runs.
			Preconditions.checkNotNull(type);
			this.type = type;
			return this;
		}

		public String getType() {
			return this.type;
		}

		/**
		 *
		 * @return start time of the marker
		 */
		public RationalTime getTimestamp() {
			return this.timestamp;
		}

		/**
		 *
		 * @param timestamp start time of the marker
		 */
		public MarkerBuilder setTimestamp(RationalTime timestamp) {
			// Repeats the constructor's checks, so a bad timestamp fails when set rather than
			// later in build().
			Preconditions.checkNotNull(timestamp, "Timestamp cannot be null");
			Preconditions.checkArgument(timestamp.compareValue(RationalTime.ZERO) >= 0, "timestamp cannot be negative");
			this.timestamp = timestamp;
			return this;
		}

		public RationalTime getDuration() {
			return duration;
		}

		public MarkerBuilder setDuration(RationalTime duration) {
			Preconditions.checkNotNull(duration, "duration cannot be null");
			Preconditions.checkArgument(duration.compareValue(RationalTime.ZERO) >= 0, "duration cannot be negative");
			this.duration = duration;
			return this;
		}

		public MarkerBuilder setTitle(String title) {
			this.title = title;
			return this;
		}

		public MarkerBuilder setDescription(String description) {
			this.description = description;
			return this;
		}

		public String getTitle() {
			return title;
		}

		public String getDescription() {
			return description;
		}

		public MarkerBuilder copy() {
			try {
				// Each setter replaces a field, so changes made to the copy or to the original
				// after cloning do not affect the other.
				return (MarkerBuilder) clone();
			} catch (CloneNotSupportedException ex) {
				throw new Error(ex);
			}
		}

		public Marker2 build() {
			// Every call creates a new marker. If id is null, each built marker gets its own
			// random id, and two results from the same builder are not equal.
			return new Marker2(this.id, this.type, this.timestamp, this.duration, this.title, this.description);
		}

		@Override
		public String toString() {
			StringBuilder builder = new StringBuilder();
			builder.append("Builder [");
			if (id != null) {
				builder.append("ID=");
				builder.append(id);
				builder.append(", ");
			}
			if (type != null) {
				builder.append("type=");
				builder.append(type);
				builder.append(", ");
			}
			if (title != null) {
				builder.append("title=");
				builder.append(title);
				builder.append(", ");
			}
			builder.append("timestamp=");
			builder.append(timestamp);
			builder.append(", duration=");
			builder.append(duration);
			builder.append(", ");
			if (description != null) {
				builder.append("description=");
				builder.append(description);
			}
			builder.append("]");
			return builder.toString();
		}

	}
}
