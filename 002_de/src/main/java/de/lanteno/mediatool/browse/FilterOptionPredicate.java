/*
 * Matches a view item when the media type held by its getMediaType result is the same constant as
 * the option's kind. Items whose getMediaType returns null never match.
 */
package de.lanteno.mediatool.browse;

import com.google.common.base.Predicate;

import de.lanteno.content.MediaType;
import de.lanteno.mediatool.filter.ViewItem;

class FilterOptionPredicate implements Predicate<ViewItem> {	
	final FilterOption option;
	
	FilterOptionPredicate(FilterOption filterOption) {
		this.option = filterOption;
	}
	
	public boolean matches(ViewItem data) {
        if (data.getMediaType() == null) {
        	return false;
        }
        return option.kind == data.getMediaType().getMediaType();
	}

	@Override
	public boolean apply(ViewItem input) {
		return matches(input);
	}

}
