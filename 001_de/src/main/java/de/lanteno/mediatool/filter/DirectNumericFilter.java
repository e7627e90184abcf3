/*
 * Numeric filter that compares each item's frame rate, unrounded, against the configured value.
 */
package de.lanteno.mediatool.filter;

import de.lanteno.media.components.index.MetadataType;

class DirectNumericFilter extends NumericFilter {

	DirectNumericFilter(final NumericMatchMode matchMode, final double value, MetadataType... types) {
		super(matchMode, value, types);

	}

	@Override
	protected Double extractValue(ViewItem m) {
		return m.getFrameRate();
	}

}
