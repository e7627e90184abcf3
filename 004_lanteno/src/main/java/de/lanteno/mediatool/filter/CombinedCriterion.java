/*
 * Joins an inner frame-rate predicate with a scan-type check (range) under the IS or IS_NOT
 * operator; FilterManager.rangePredicate builds it this way.
 */
package de.lanteno.mediatool.filter;

import com.google.common.base.Predicate;

import de.lanteno.media.components.index.MetadataType;

class CombinedCriterion extends AbstractMediaFilter {

	final FrameRateFilterOption spec;
	final ScanTypeFilterOption range;
	final NumericMatchMode operator;
	final Predicate inner;
	
	CombinedCriterion(MetadataType[] types, FrameRateFilterOption spec, ScanTypeFilterOption range, NumericMatchMode operator, Predicate inner) {
		super(types);
		this.spec = spec;
		this.range = range;
		this.operator = operator;
		this.inner = inner;
	}
	
	public boolean matches(ViewItem mediaItem) {
		// The scan-type check only counts when a frame-rate option other than ANY is given; with a
		// null or ANY option, filterMatches stays true.
		boolean filterMatches = spec != null && !FrameRateFilterType.ANY.equals(spec.type) && !range.matches(mediaItem.getStreamInfo()) ? false : true;
		if (NumericMatchMode.IS.equals(operator)) {
			return inner.apply(mediaItem) && filterMatches;
		} else if (NumericMatchMode.IS_NOT.equals(operator)) {
			// For IS_NOT an item passes when inner accepts it or its scan type misses; any other
			// operator ignores the scan type entirely.
			return inner.apply(mediaItem) || !filterMatches;
		} else {
			return inner.apply(mediaItem);
		}
	}

	@Override
	public boolean apply(ViewItem input) {
		return matches(input);
	}
}
