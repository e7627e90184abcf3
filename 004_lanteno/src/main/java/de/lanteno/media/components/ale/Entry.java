/*
 * Base row shared by clip and marker entries, holding the item with its start and end timecodes;
 * its two constants supply the fallback span used when metadata lacks timecodes.
 */
package de.lanteno.media.components.ale;

import de.lanteno.media.av.time.TimeBase;
import de.lanteno.media.av.time.Timecode;

import javax.annotation.Nonnull;

abstract class Entry {
	/**
	 * Fallback timecodes at the default time base: 0 seconds for a missing start and 30 seconds
	 * for a missing end or a picture.
	 */
	static final Timecode ZERO = Timecode.ofSeconds(TimeBase.DEFAULT, 0.0);
	static final Timecode THIRTY = Timecode.ofSeconds(TimeBase.DEFAULT, 30.0);
	private final de.lanteno.content.Entry item;
	private final Timecode startTimeCode;
	private final Timecode endTimeCode;

	Entry(@Nonnull final de.lanteno.content.Entry item, @Nonnull final Timecode startTimeCode, @Nonnull final Timecode endTimeCode) {
		this.item = item;
		this.startTimeCode = startTimeCode;
		this.endTimeCode = endTimeCode;
	}

	@Nonnull
	de.lanteno.content.Entry getItem() {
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
