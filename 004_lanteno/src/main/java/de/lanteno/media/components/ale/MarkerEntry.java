/*
 * Row model for one marker in the subclip document, combining the marker with the item's optional
 * descriptive clip data, which AleExporter uses for the subclip name. Equality needs both the item
 * and the marker id to match.
 */
package de.lanteno.media.components.ale;

import de.lanteno.core.MediaItem;
import de.lanteno.media.av.timecode.Timecode;
import de.lanteno.media.components.cache.Clip2;
import de.lanteno.media.components.cache.Marker;

import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

class MarkerEntry extends Entry {
	private final Marker marker;
	private final Clip2 clip;

	MarkerEntry(@Nonnull final MediaItem item, @Nonnull final Timecode startTimeCode, @Nonnull final Timecode endTimeCode, @Nonnull final Marker marker, @Nullable final Clip2 clip) {
		super(item, startTimeCode, endTimeCode);
		this.marker = marker;
		this.clip = clip;
	}

	@Nonnull
	Marker getMarker() {
		return this.marker;
	}

	@Nullable
	Clip2 getClip() {
		return this.clip;
	}

	@Override
	public boolean equals(final Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || this.getClass() != o.getClass()) {
			return false;
		}
		final MarkerEntry markerEntry = (MarkerEntry) o;
		// The same marker id on two different items gives two rows, while processing one marker
		// twice for the same item gives one.
		return Objects.equals(this.getItem(), markerEntry.getItem()) && Objects.equals(this.getMarker().getId(), markerEntry.getMarker().getId());
	}
}
