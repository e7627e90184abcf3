/*
 * Feeds NumericFilter the item's input frame rate, passed through MathUtil.roundTo with 3, or null
 * when the item has no input rate.
 */
package de.lanteno.mediatool.filter;

import de.lanteno.math.MathUtil;
import de.lanteno.media.av.FrameRate;
import de.lanteno.media.components.index.MetadataType;

class RoundedMeasureCriterion extends NumericFilter {
	
	RoundedMeasureCriterion(NumericMatchMode operator, double value, MetadataType... types) {
		super(operator, value, types);
	}

	@Override
	protected Double extractValue(ViewItem item) {
		FrameRate fr = item.getInputInfo();
		return fr == null ? null : MathUtil.roundTo(fr.doubleValue(), 3);
	}
}
