/*
 * A sample-rate choice that is either a fixed rate or the shared LIKE_SOURCE instance. resolve
 * picks the rate, and toString shows a translated label for LIKE_SOURCE.
 */
package de.lanteno.media.components.transcode;

import de.lanteno.media.components.i18n.Localizer;

public class SampleRateOption {

	private final int rate;
	
	/**
	 * The rate -1 marks this instance; resolve and toString recognise it by identity.
	 */
	public final static SampleRateOption LIKE_SOURCE = new SampleRateOption(-1);
	
	public SampleRateOption(int rate) {
		this.rate = rate;
	}
	
	public int resolve(int sourceRate) {
		// LIKE_SOURCE passes a positive source rate through: resolve(48000) gives 48000, but
		// resolve(0) gives -1. Fixed rates ignore the source.
		if ((LIKE_SOURCE == this) && (sourceRate > 0)) {
			return sourceRate;
		} else {
			return rate;
		}
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + rate;
		return result;
	}

	/**
	 * Equality uses the rate alone, so new SampleRateOption(-1) equals LIKE_SOURCE. Its resolve
	 * and toString still follow the fixed-rate branch, because those methods test identity.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		SampleRateOption other = (SampleRateOption) obj;
		if (rate != other.rate)
			return false;
		return true;
	}

	@Override
	public String toString() {
		if (this == LIKE_SOURCE) {
			return Localizer.translate("SampleRateOption_LIKE_SOURCE");
		} else {
			return String.valueOf(rate);
		}
	}
	
	
}
