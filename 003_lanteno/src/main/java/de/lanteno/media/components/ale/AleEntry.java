/*
 * Base for ALE rows: the source file plus the start and end timecodes that fill the Start and End
 * columns. Subclasses define equality, and equality decides which rows count as duplicates.
 */
package de.lanteno.media.components.ale;

import de.lanteno.content.RegularFile;
import de.lanteno.media.av.time.TimeBase;
import de.lanteno.media.av.time.Timecode;

import jakarta.annotation.Nonnull;

abstract class AleEntry {

  /**
   * Fallback start and end, at 0 and 30 seconds in a millisecond timebase, used when no timecode
   * or duration is known.
   */
  static final Timecode ZERO_TIMECODE = Timecode.ofSeconds(TimeBase.MILLISECONDS, 0.0);
  static final Timecode THIRTY_TIMECODE = Timecode.ofSeconds(TimeBase.MILLISECONDS, 30.0);

  private final RegularFile item;

  private final Timecode startTimecode;

  private final Timecode endTimecode;

  AleEntry(@Nonnull final RegularFile item, @Nonnull final Timecode startTimecode, @Nonnull final Timecode endTimecode) {
    this.item = item;
    this.startTimecode = startTimecode;
    this.endTimecode = endTimecode;
  }

  @Nonnull RegularFile getItem() {
    return item;
  }

  @Nonnull Timecode getStartTimecode() {
    return startTimecode;
  }

  @Nonnull Timecode getEndTimecode() {
    return endTimecode;
  }

  @Override public String toString() {
    return "ALEEntry{item=" + item + ", startTimeCode=" + startTimecode + ", endTimeCode=" + endTimecode + '}';
  }

}
