/*
 * One media-document row: a file with its timecodes, optional descriptive metadata, and an
 * optional stream record that can be read as either a container or a stream pair. Two entries are
 * equal when their files are equal, whatever their timecodes or metadata, so AleDocument keeps
 * only the first row per file.
 */
package de.lanteno.media.components.ale;

import de.lanteno.content.RegularFile;
import de.lanteno.media.av.streams.MediaContainer;
import de.lanteno.media.av.streams.MediaObject;
import de.lanteno.media.av.streams.StreamPair;
import de.lanteno.media.av.time.Timecode;
import de.lanteno.media.components.metadata.DescriptiveMetaData;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.util.Objects;

class ClipEntry extends AleEntry {

  private final DescriptiveMetaData clip;
  private final MediaObject record;

  ClipEntry(
      @Nonnull final RegularFile item,
      @Nullable final DescriptiveMetaData clip,
      @Nullable final MediaObject record) {
    // For entries without timing, giving a Start of zero and an End of 30 seconds.
    this(item, ZERO_TIMECODE, THIRTY_TIMECODE, clip, record);
  }

  ClipEntry(
      @Nonnull final RegularFile item,
      @Nonnull final Timecode startTimecode,
      @Nonnull final Timecode endTimecode,
      @Nullable final DescriptiveMetaData clip,
      @Nullable final MediaObject record) {
    super(item, startTimecode, endTimecode);
    this.clip = clip;
    this.record = record;
  }

  @Nullable DescriptiveMetaData getClip() {
    return clip;
  }

  /**
   * Null unless the record is a MediaContainer.
   */
  @Nullable MediaContainer getVideoRecord() {
    if (record instanceof MediaContainer) {
      return (MediaContainer) record;
    }
    return null;
  }

  /**
   * Null unless the record is a StreamPair. A record of neither type yields null from both
   * accessors.
   */
  @Nullable StreamPair getAudioRecord() {
    if (record instanceof StreamPair) {
      return (StreamPair) record;
    }
    return null;
  }

  @Override public boolean equals(final Object o) {
    if (this == o) {
      return true;
    }
    // The exact class check means a ClipEntry never equals a MarkerEntry for the same file.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    final ClipEntry aleEntry = (ClipEntry) o;
    return Objects.equals(getItem(), aleEntry.getItem());
  }

}
