package de.lanteno.mediatool.browse;

import com.google.common.base.Predicate;

import de.lanteno.content.MediaType;

class FilterOptionPredicate implements Predicate<ViewItem> {	
	final FilterOption option;
	
	FilterOptionPredicate(FilterOption filterOption) {
		this.option = filterOption;
	}
	
	/**
	 * Matches only items whose content kind is the same instance as the option's kind; items with
	 * none never match.
	 */
	public boolean matches(ViewItem data) {
        final MediaType itemType = data.getContentKind();
        if (itemType == null) {
        	return false;
        }
        return option.kind == itemType;
	}

	@Override
	public boolean apply(Object input) {
		return matches((ViewItem) input);
	}

}
