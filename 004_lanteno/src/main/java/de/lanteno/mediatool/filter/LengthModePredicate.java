/*
 * Keeps items whose frame-rate kind fits lengthMode. ANY accepts everything, null items included.
 * FIXED accepts items whose input and output rates match or whose output rate is missing. VARIABLE
 * accepts only items with two known, differing rates.
 */
package de.lanteno.mediatool.filter;

import static de.lanteno.mediatool.filter.FrameRateKind.ANY;
import static de.lanteno.mediatool.filter.FrameRateKind.FIXED;
import static de.lanteno.mediatool.filter.FrameRateKind.VARIABLE;

import javax.annotation.Nullable;

import de.lanteno.media.av.FrameRate;
import de.lanteno.media.components.index.MetadataType;

class LengthModePredicate extends AbstractMediaFilter {

	final FrameRateKind lengthMode;
	
	LengthModePredicate(MetadataType[] types, FrameRateKind lengthMode) {
		super(types);
		this.lengthMode = lengthMode;
	}

	public boolean matches(@Nullable ViewItem mediaItem) {
		if (ANY.equals(lengthMode)) {
			return true;
		}
		if (mediaItem == null) {
			return false;
		}
		FrameRate fr = mediaItem.getInputInfo();
		FrameRate nominal = mediaItem.getOutputInfo();
		boolean variable = fr != null && nominal != null && !fr.isSameRate(nominal);
		// A missing input rate fails every mode except ANY.
		return fr != null && 
			!(FIXED.equals(lengthMode) && variable) &&
			!(VARIABLE.equals(lengthMode) && !variable);
	}
	
	@Override
	public boolean apply(@Nullable ViewItem input) {
		return matches(input);
	}
}
