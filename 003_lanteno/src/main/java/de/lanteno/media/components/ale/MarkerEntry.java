/*
 * One subclip row: a marker on a file, the timecodes derived from it, and the file's descriptive
 * metadata used for naming. Equality needs both the same file and the same marker id, so a file
 * may have many marker rows but each marker appears only once.
 */
package de.lanteno.media.components.ale;

import de.lanteno.content.RegularFile;
import de.lanteno.media.av.time.Timecode;
import de.lanteno.media.components.metadata.DescriptiveMetaData;
import de.lanteno.media.components.metadata.Marker;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.util.Objects;

class MarkerEntry extends AleEntry {

  private final Marker marker;
  private final DescriptiveMetaData clip;

  MarkerEntry(@Nonnull final RegularFile item, @Nonnull final Timecode startTimecode, @Nonnull final Timecode endTimecode,
      @Nonnull final Marker marker, @Nullable final DescriptiveMetaData clip) {
    super(item, startTimecode, endTimecode);
    this.marker = marker;
    this.clip = clip;
  }

  @Nonnull Marker getMarker() {
    return marker;
  }

  @Nullable DescriptiveMetaData getClip() {
    return clip;
  }

  @Override public boolean equals(final Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    final MarkerEntry that = (MarkerEntry) o;
    // Timecodes and titles play no part, so a marker sent again with changed times does not add a
    // second row.
    return Objects.equals(getItem(), that.getItem()) && Objects.equals(getMarker().getMarkerId(), that.getMarker().getMarkerId());
  }

}
