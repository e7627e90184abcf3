/*
 * Numeric filter on the input frame rate rounded to two decimal places. Items whose rates break
 * the frame rate mode are skipped.
 */
package de.lanteno.mediatool.filter;

import de.lanteno.math.MathUtil;
import de.lanteno.media.av.FrameRate;
import de.lanteno.media.components.index.MetadataType;

class RoundedNumericFilter extends NumericFilter {

	final FrameRateMode constraint;

	RoundedNumericFilter(final NumericMatchMode matchMode, final double value, MetadataType[] types, FrameRateMode constraint) {
		super(matchMode, value, types);

		this.constraint = constraint;
	}

	@Override
	protected Double extractValue(ViewItem m) {
		FrameRate in = m.getInputInfo();
		FrameRate out = m.getOutputInfo();
		// Yields null for items without an input rate, for FIXED items whose output rate differs,
		// and for VARIABLE items that lack a differing output rate.
		if (in == null
				|| (FrameRateMode.FIXED.equals(constraint) && out != null && !in.isSameRate(out))
				|| (FrameRateMode.VARIABLE.equals(constraint) && (in.isSameRate(out) || out == null))) {
			return null;
		}
		return MathUtil.roundTo(in.doubleValue(), 2);
	}

}
