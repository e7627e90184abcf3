/*
 * Represents an audio sample rate choice, where the shared LIKE_SOURCE instance stands for keeping
 * the source's rate.
 */
package de.lanteno.media.components.transcoding;

import de.lanteno.media.components.i18n.Translator;

public class SampleRateOption {

	/**
	 * Holds -1; resolve and toString recognise it by identity, not by value.
	 */
	public static final SampleRateOption LIKE_SOURCE = new SampleRateOption(-1);

	private final int sampleRate;

	public SampleRateOption(int sampleRate) {
		this.sampleRate = sampleRate;
	}

	/**
	 * Resolve Hz, taking the source's value for LIKE_SOURCE.
	 *
	 * @param sourceValue the source's sample rate
	 * @return sampleRate resolved
	 */
	public int resolve(int sourceValue) {
		// LIKE_SOURCE.resolve(48000) returns 48000, but LIKE_SOURCE.resolve(0) returns -1. Any
		// other instance returns its own rate, including a separately created option with -1, even
		// though equals treats that one as LIKE_SOURCE.
		return LIKE_SOURCE == this && sourceValue > 0 ? sourceValue : sampleRate;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + sampleRate;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		SampleRateOption other = (SampleRateOption) obj;
		if (sampleRate != other.sampleRate)
			return false;
		return true;
	}

	@Override
	public String toString() {
		// Only the shared instance gets the translated label; a fixed rate prints as its number,
		// such as 44100.
		return this == LIKE_SOURCE
			? Translator.translate("SampleRateOption_LIKE_SOURCE")
						: String.valueOf(sampleRate);
	}


}
