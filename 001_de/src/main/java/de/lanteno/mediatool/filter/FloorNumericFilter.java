/*
 * Numeric filter on an item's duration in whole seconds, rounded down. An item with no duration
 * yields -1.
 */
package de.lanteno.mediatool.filter;

import de.lanteno.media.components.index.MetadataType;

class FloorNumericFilter extends NumericFilter {

	FloorNumericFilter(final NumericMatchMode matchMode, final double value, MetadataType... types) {
		super(matchMode, value, types);

	}

	@Override
	protected Double extractValue(ViewItem m) {
		return Math.floor((m.getDuration() != null ? m.getDuration().getSeconds() : -1));
	}

}
