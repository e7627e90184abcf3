/*
 * Accepts items whose content type belongs to one media type, or every item when the type is null.
 */
package de.lanteno.mediatool.filter;

import com.google.common.base.Predicate;

import de.lanteno.content.ContentType2;
import de.lanteno.content.MediaType;

class MediaTypePredicate implements Predicate<ViewItem> {
	
	final MediaType type;
	final FilterCategory owner;
	
	MediaTypePredicate(FilterCategory owner, MediaType type) {
		this.owner = owner;
		this.type = type;
	}
	
	@Override
	public boolean apply(ViewItem item) {
		// A null type accepts every item
		if (this.type == null) {
			return true;
		}
		ContentType2 ct = item.getFormat();
		// Items with no known content type are rejected unless the type is null.
		if (ct == null) {
			return false;
		} else {
			return ct.getMediaType() == this.type;
		}
	}

}
