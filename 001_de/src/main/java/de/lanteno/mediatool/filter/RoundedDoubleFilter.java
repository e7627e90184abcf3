/*
 * Numeric filter whose compared value is the item's input frame rate as a double, passed through
 * MathUtil.roundTo with 3 digits; the comparison itself is inherited.
 */
package de.lanteno.mediatool.filter;

import de.lanteno.math.MathUtil;
import de.lanteno.media.av.FrameRate;
import de.lanteno.media.components.index.MetadataType;

/**
 * Filter for the frame rate.
 *
 */
class RoundedDoubleFilter extends NumericFilter {

	RoundedDoubleFilter(NumericMatchMode matchKind, double number,
			MetadataType... needs) {
		super(matchKind, number, needs);
	}

	@Override
	protected Double extractValue(ViewItem item) {
		FrameRate fr = item.getInputInfo();
		if (fr == null) {
			// An item without a frame rate gives no value to compare.
			return null;
		}
		double d = fr.doubleValue();
		d = MathUtil.roundTo(d, 3);
		return d;
	}

}
