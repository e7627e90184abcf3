package de.lanteno.mediatool.filter;

import de.lanteno.media.components.index.MetadataType;

/**
 * Criterion that checks whether the floor value of an item's duration is within a certain range.
 * 
 */
class LowerBoundCriterion extends NumericFilter {

	/**
     * Returns the item's duration's floor value, e.g. 5 for items with a duration of 5.1-5.9 seconds.
     * 
     * @returns the floor of the item's duration, or -1 when the duration is not known.
     */
	@Override
	protected Double extractValue(ViewItem item) {
		// Math.floor applies to both branches: 5.7 seconds gives 5.0, and an unknown duration
		// gives floor(-1) = -1, which still compares as a number.
		return Math.floor(item.getDuration() != null ? item.getDuration().getSeconds() : -1d);
	}

	LowerBoundCriterion(NumericMatchMode matchMode, double bound, MetadataType... dataTypes) {
		super(matchMode, bound, dataTypes);
	}
}
