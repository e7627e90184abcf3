/*
 * Combines a predicate over items with a scan-type check. The check counts as selected when no
 * frame rate option is set, when the option's type is ANY, or when the scan type option accepts
 * the item's stream info.
 */
package de.lanteno.mediatool.filter;

import com.google.common.base.Predicate;

import de.lanteno.media.components.index.MetadataType;

class PredicateFilter extends AbstractFilter {

	final FrameRateOption context;
	final ScanTypeOption source;
	final NumericMatchMode mode;
	final Predicate predicate;

	PredicateFilter(
			MetadataType[] types, FrameRateOption context, ScanTypeOption source, NumericMatchMode mode,
			Predicate predicate) {
		super(types);
		this.context = context;
		this.source = source;
		this.mode = mode;
		this.predicate = predicate;
	}

	public boolean matches(ViewItem m) {
		// With IS, both the predicate and the check must hold. With IS_NOT, either the predicate
		// passing or the check failing is enough. Other modes use the predicate alone.
		boolean selected = (context == null || FrameRateFilterType.ANY.equals(context.type) || source.matchesScanType(m.getStreamInfo()));
		if (NumericMatchMode.IS.equals(mode)) {
			return predicate.apply(m) && selected;
		} else if (NumericMatchMode.IS_NOT.equals(mode)) {
			return predicate.apply(m) || !selected;
		} else {
			return predicate.apply(m);
		}
	}

	@Override
	public boolean apply(ViewItem input) {
		return matches(input);
	}

}
