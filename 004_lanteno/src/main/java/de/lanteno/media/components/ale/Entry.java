package de.lanteno.media.components.ale;

import de.lanteno.core.MediaItem;
import de.lanteno.media.av.timecode.Timebase;
import de.lanteno.media.av.timecode.Timecode;
import de.lanteno.media.av.timecode.TimecodeOption;

import javax.annotation.Nonnull;

/**
 * A row of an ALE document: a media item and its start and end timecodes. They are converted to
 * the export rate only when a row is formatted.
 */
abstract class Entry {
	/**
	 * Fallbacks on the default timebase. ZERO is used for an unknown start; THIRTY, at 30 seconds,
	 * for an unknown end.
	 */
	static final Timecode ZERO = Timecode.of(Timebase.DEFAULT, 0.0, new TimecodeOption[0]);
	static final Timecode THIRTY = Timecode.of(Timebase.DEFAULT, 30.0, new TimecodeOption[0]);
	private final MediaItem item;
	private final Timecode startTimeCode;
	private final Timecode endTimeCode;

	Entry(@Nonnull final MediaItem item, @Nonnull final Timecode startTimeCode, @Nonnull final Timecode endTimeCode) {
		this.item = item;
		this.startTimeCode = startTimeCode;
		this.endTimeCode = endTimeCode;
	}

	@Nonnull
	MediaItem getItem() {
		return this.item;
	}

	@Nonnull
	Timecode getStartTimeCode() {
		return this.startTimeCode;
	}

	@Nonnull
	Timecode getEndTimeCode() {
		return this.endTimeCode;
	}

	@Override
	public String toString() {
		return "ALEEntry{" +
				"item=" + this.item +
				", startTimeCode=" + this.startTimeCode +
				", endTimeCode=" + this.endTimeCode +
				'}';
	}
}
