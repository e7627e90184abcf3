package de.lanteno.mediatool.filter;

import de.lanteno.media.components.index.MetadataType;

/**
 * Criterion that checks whether the value of an item's duration is within a certain range.
 * 
 */
class UpperBoundCriterion extends NumericFilter {

	/**
     * Returns the item's duration value.
     */
	@Override
	protected Double extractValue(ViewItem item) {
		// Unlike LowerBoundCriterion, the value is not floored, so 5.7 seconds compares as 5.7.
		return item.getDuration() != null ? item.getDuration().getSeconds() : null;
	}

	UpperBoundCriterion(NumericMatchMode matchMode, double bound, MetadataType... dataTypes) {
		super(matchMode, bound, dataTypes);
	}
}
