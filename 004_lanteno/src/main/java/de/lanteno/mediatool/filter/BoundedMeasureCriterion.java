/*
 * Supplies NumericFilter with an item's input frame rate, passed through MathUtil.roundTo with 2.
 * It returns null instead when the item has no input rate or its rate kind does not fit
 * lengthMode.
 */
package de.lanteno.mediatool.filter;

import static de.lanteno.mediatool.filter.FrameRateKind.FIXED;
import static de.lanteno.mediatool.filter.FrameRateKind.VARIABLE;

import de.lanteno.math.MathUtil;
import de.lanteno.media.av.FrameRate;
import de.lanteno.media.components.index.MetadataType;

class BoundedMeasureCriterion extends NumericFilter {

	final FrameRateKind lengthMode;
	
	BoundedMeasureCriterion(NumericMatchMode operator, double value, MetadataType[] types, FrameRateKind lengthMode) {
		super(operator, value, types);
		this.lengthMode = lengthMode;
	}

	@Override
	protected Double extractValue(ViewItem item) {
		FrameRate fr = item.getInputInfo();
		FrameRate nominal = item.getOutputInfo();
		// Variable means both rates are known and differ, so an item whose output rate is missing
		// counts as fixed: it passes FIXED and fails VARIABLE.
		boolean variable = fr != null && nominal != null && !fr.isSameRate(nominal);
		if (fr == null ||
			(FIXED.equals(lengthMode) && variable) ||
			(VARIABLE.equals(lengthMode) && !variable)) {
			return null;
		}
		return MathUtil.roundTo(fr.doubleValue(), 2);
	}
}
