/*
 * Filters items by whether their input and output frame rates agree, as set by a frame rate mode.
 */
package de.lanteno.mediatool.filter;

import de.lanteno.media.av.FrameRate;
import de.lanteno.media.components.index.MetadataType;

import javax.annotation.Nullable;

class ConstraintFilter extends AbstractFilter {

	final FrameRateMode constraint;

	ConstraintFilter(MetadataType[] types, FrameRateMode constraint) {
		super(types);
		this.constraint = constraint;
	}

	public boolean matches(@Nullable ViewItem f) {

		// the filter is off, no constraints
		if (FrameRateMode.ANY.equals(constraint)) {
			return true;
		}

		// A null item fails every mode except ANY, which returns before this check.
		if (f == null) {
			return false;
		}

		FrameRate in = f.getInputInfo();
		FrameRate out = f.getOutputInfo();

		// A missing input rate fails. FIXED fails only when an output rate exists and differs, and
		// VARIABLE needs an output rate that differs. For example, input 25 with no output passes
		// FIXED but fails VARIABLE.
		if (in == null) {

			return false;

		} else if (FrameRateMode.FIXED.equals(constraint) &&
				out != null &&
				!in.isSameRate(out) ) {

			return false;

		} else if (FrameRateMode.VARIABLE.equals(constraint) &&
				(out == null || in.isSameRate(out))) {

			return false;

		} else {

			return true;

		}
	}

	@Override
	public boolean apply(@Nullable ViewItem input) {
		return matches(input);
	}

}
