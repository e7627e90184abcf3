package de.lanteno.media.components.ale;

import de.lanteno.content.Entry;
import de.lanteno.media.av.stream.Channel2;
import de.lanteno.media.av.stream.Extensible;
import de.lanteno.media.av.stream.MediaFile;
import de.lanteno.media.av.time.Timecode;
import de.lanteno.media.components.metadata.DescriptiveMetaData;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.util.Objects;

/**
 * Media row for one item. The record holds the media file or audio channel it came from, if any.
 */
class ClipEntry extends AleEntry {

  private final DescriptiveMetaData clip;
  private final Extensible record;

  /**
   * Used for pictures: spans the default 0 to 30 seconds.
   */
  ClipEntry(
      @Nonnull final Entry item,
      @Nullable final DescriptiveMetaData clip,
      @Nullable final Extensible record) {
    this(item, ZERO_TIMECODE, THIRTY_TIMECODE, clip, record);
  }

  ClipEntry(
      @Nonnull final Entry item,
      @Nonnull final Timecode startTimecode,
      @Nonnull final Timecode endTimecode,
      @Nullable final DescriptiveMetaData clip,
      @Nullable final Extensible record) {
    super(item, startTimecode, endTimecode);
    this.clip = clip;
    this.record = record;
  }

  @Nullable DescriptiveMetaData getClip() {
    return clip;
  }

  /**
   * Null unless the record is a MediaFile.
   */
  @Nullable MediaFile getVideoRecord() {
    if (record instanceof MediaFile) {
      return (MediaFile) record;
    }
    return null;
  }

  @Nullable Channel2 getAudioRecord() {
    if (record instanceof Channel2) {
      return (Channel2) record;
    }
    return null;
  }

  /**
   * Equal by item alone, so each item yields at most one media row; a later record for the same
   * item is rejected.
   */
  @Override public boolean equals(final Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    final ClipEntry aleEntry = (ClipEntry) o;
    return Objects.equals(getItem(), aleEntry.getItem());
  }

}
